/*
 * Runs a zero-gravity jbox2d world in which circular bubble bodies float inside a static
 * chain-shaped boundary, advanced by a Timer thread at a fixed 1/60 s step. Each tick adds elapsed
 * wall-clock time to counterTime and steps the world once if at least one step's worth has built
 * up. It then pushes every circle body toward a point near the bottom centre and posts
 * layout.synchronizeBubbles to the main looper. The world object is the lock for stepping and for
 * creating or destroying bodies and joints, because callers and the timer thread use it
 * concurrently. The bounds body and the drag joint are found by their userData strings.
 */
package de.qualatra.essenundtrinken.components

import android.os.Handler
import de.qualatra.essenundtrinken.extensions.applyRandomImpulse
import de.qualatra.essenundtrinken.extensions.clamp
import java.util.Timer
import java.util.TimerTask
import org.jbox2d.collision.shapes.ChainShape
import org.jbox2d.collision.shapes.CircleShape
import org.jbox2d.common.Vec2
import org.jbox2d.dynamics.Body
import org.jbox2d.dynamics.BodyDef
import org.jbox2d.dynamics.BodyType
import org.jbox2d.dynamics.FixtureDef
import org.jbox2d.dynamics.World
import org.jbox2d.dynamics.joints.Joint
import org.jbox2d.dynamics.joints.MouseJoint
import org.jbox2d.dynamics.joints.MouseJointDef

class BubbleSimulation(val layout: BubbleViewLayout) {

    private val fixedTimeStep = 1.0f / 60.0f
    /**
     * Truncates 16.67 ms to 16 ms, so a step is taken per 16 ms of wall time while each step
     * advances the world by 1/60 s.
     */
    private val fixedTimeStepInMs = (fixedTimeStep * 1000.0f).toLong()
    private val velocityIterations = 2
    private val positionIterations = 2

    /**
     * With zero gravity, bubbles move only through the spawn impulse, collisions, joints and the
     * forces applied in updateBubbleGravity.
     */
    private val gravity = Vec2(0.0f, 0.0f)
    private val waterDensity = 0.8f
    private var world: World = World(gravity)
    private val bubbleDensity = 0.7f

    private var timer: Timer? = null
    private var lastTime: Long = 0
    /**
     * Elapsed milliseconds not yet used by a step; the remainder below one step carries over to
     * the next tick.
     */
    private var counterTime: Long = 0

    val worldWidth = 10.0f
    val worldHeight = 100.0f

    /**
     * create the simulation
     */
    init {
        createBounds(worldWidth, worldHeight)
    }

    /**
     * create the bounds inside which the bubble will float
     */
    private fun createBounds(width: Float, height: Float) {
        val bounds = BodyDef()
        bounds.position = Vec2(0.0f, 0.0f)
        bounds.type = BodyType.STATIC
        bounds.userData = "bounds"

        // With width 10 and height 100 the loop runs as a 10 by 5 box at the bottom, then widens
        // to span x = -10 to 20 at y = 100, and createLoop closes it back to the origin.
        val vertices = arrayOf(
                Vec2(0.0f, 0.0f),
                Vec2(width, 0.0f),
                Vec2(width, width * 0.5f),
                Vec2(2 * width, height),
                Vec2(-width, height),
                Vec2(0.0f, width * 0.5f)
        )
        val chainShape = ChainShape()
        chainShape.createLoop(vertices, vertices.size)

        val fixtureDef = FixtureDef()
        fixtureDef.shape = chainShape
        fixtureDef.density = 0.0f

        // Only body creation is locked here; this runs from init, before any timer exists.
        val boundsBody = synchronized(world) {
            world.createBody(bounds)
        }
        boundsBody.createFixture(fixtureDef)
    }

    /**
     * find the body which represents the bounds
     */
    private val boundsBody: Body?
        get() = getNamedBody("bounds")

    /**
     * get a body by name
     */
    private fun getNamedBody(name: String): Body? {
        // Linear scan of the world's body list that returns the first body whose userData equals
        // name, or null if none does.
        var body = world.bodyList
        while (body != null) {
            val bodyName = body.userData
            if (bodyName is String && bodyName == name) {
                return body
            }
            body = body.next
        }
        return null
    }

    /**
     * start the simulation loop
     */
    fun startSimulation() {
        // In the layout editor preview no timer is created, so the world never steps.
        if (layout.isInEditMode) {
            return
        }
        // Cancels any running timer first so that repeated starts never leave two loops stepping
        // the same world.
        stopSimulation()
        // Resets the reference time so that the first tick does not count the time since the last
        // stop.
        lastTime = System.currentTimeMillis()
        timer = Timer()
        // run every millisecond
        timer?.schedule(LoopTask(), 0L, 1L)
    }

    /**
     * stop the simulation loop
     */
    fun stopSimulation() {
        if (layout.isInEditMode) {
            return
        }
        timer?.cancel()
        timer = null
    }

    /**
     * single iteration of the simulation, performing a step of
     * [fixedTimeStep], as the timer runs and resets the counterTime
     */
    inner class LoopTask : TimerTask() {
        override fun run() {
            val now = System.currentTimeMillis()
            // Example: a tick arriving 40 ms after the previous one drains counterTime from 40 to
            // 24 to 8, yet the world is stepped only once.
            val lastStepDuration = now - lastTime
            lastTime = now
            counterTime += lastStepDuration
            var doStep = false
            while (counterTime >= fixedTimeStepInMs) {
                doStep = true
                counterTime -= fixedTimeStepInMs
            }
            if (doStep) {
                // The step and the force update share one lock so that no body or joint can be
                // added or removed between them.
                synchronized(world) {
                    world.step(fixedTimeStep, velocityIterations, positionIterations)
                    updateGravity()
                }
                // View updates must run on the main thread, so every completed step posts one
                // synchronization there.
                Handler(layout.context.mainLooper).post {
                    layout.synchronizeBubbles()
                }
            }
        }
    }

    /**
     * remove a given body from the simulation
     */
    fun destroyBody(body: Body) {
        synchronized(world) {
            body.isActive = false
            world.destroyBody(body)
        }
    }

    /**
     * create a [Body] for the given [Bubble], if the given [Bubble] already contains a [Body]
     * update its size.
     */
    fun createOrUpdateBubbleBody(bubble: Bubble, priorityBubble: Boolean = false) {
        synchronized(world) {
            // An existing body keeps its position and velocity and only gets a new circle; a new
            // body also receives a random starting impulse.
            var bubbleBody = bubble.body
            if (bubbleBody == null) {
                bubbleBody = createBubbleBody(bubble.bodyRadius, priorityBubble)
                bubbleBody.applyRandomImpulse(Bubble.nextSpawnVelocity())
            } else {
                updateBubbleShape(bubbleBody!!, bubble.bodyRadius)
            }
            bubble.body = bubbleBody
        }
    }

    private fun createBubbleBody(radius : Float, priorityBubble : Boolean = false): Body {
        val bubble = BodyDef()
        if (priorityBubble) {
            // Priority bubbles spawn with the vertical spread cut to a quarter, so y falls in [15,
            // 17.5) rather than [15, 25).
            bubble.position = nextSpawnPosition(1.0f, 0.25f)
        } else {
            bubble.position = nextSpawnPosition()
        }
        bubble.type = BodyType.DYNAMIC
        bubble.gravityScale = Bubble.nextGravityScale()

        val worldBubble = world.createBody(bubble)
        updateBubbleShape(worldBubble, radius)
        return worldBubble
    }

    /**
     * set the size of the given [Bubble] to the given [radius].
     */
    private fun updateBubbleShape(body: Body, radius: Float) {
        // Replacing the fixture rather than resizing the shape makes the body's mass follow the
        // new radius through bubbleDensity.
        val currentFixture = body.fixtureList
        if (currentFixture != null) {
            // remove the current fixture
            body.destroyFixture(currentFixture)
        }
        // create a new fixture with the given radius
        val bubbleCircle = CircleShape()
        bubbleCircle.radius = radius
        val fixtureDef = FixtureDef()
        fixtureDef.shape = bubbleCircle
        fixtureDef.density = bubbleDensity
        fixtureDef.friction = 0.3f
        fixtureDef.restitution = 0.5f
        body.createFixture(fixtureDef)
    }

    /**
     * return a random spawn position
     */
    fun nextSpawnPosition(xScale : Float = 1.0f, yScale : Float = 1.0f) : Vec2 {
        // Example: with worldWidth 10 and default scales, x lies in [0, 10) and y in [15, 25),
        // above the 5-unit-high bottom box of the bounds.
        return Vec2(
                Math.random().toFloat() * worldWidth * xScale,
                worldWidth * 1.5f + Math.random().toFloat() * worldWidth * yScale
        )
    }

    /**
     * create a new [MouseJoint] for the given [Body] in the world
     */
    fun createMouseJoint(body: Body): MouseJoint {
        // The static bounds body is the joint's anchor, and maxForce grows with mass so heavier
        // bubbles can be dragged as readily. The target starts at the body's own position so it
        // does not jump when the joint is created, and the userData tag is what getMouseJoint
        // searches for.
        synchronized(world) {
            val mouseJointDef = MouseJointDef()
            mouseJointDef.bodyA = boundsBody
            mouseJointDef.bodyB = body
            mouseJointDef.collideConnected = true
            mouseJointDef.maxForce = 200 * body.mass
            mouseJointDef.target.set(mouseJointDef.bodyB.position)
            mouseJointDef.dampingRatio = 1.0f
            mouseJointDef.userData = "mouseJoint"
            return world.createJoint(mouseJointDef) as MouseJoint
        }
    }

    /**
     * get the currently existing mouse joint
     */
    fun getMouseJoint(): MouseJoint? {
        synchronized(world) {
            // Returns the first joint carrying the tag, or null when no drag is in progress.
            var joint = world.jointList
            while (joint != null) {
                val jointName = joint.userData
                if (joint is MouseJoint && jointName is String && jointName == "mouseJoint") {
                    return joint
                }
                joint = joint.next
            }
            return null
        }
    }

    /**
     * remove the given joint from the world
     */
    fun destroyJoint(joint: Joint) {
        synchronized(world) {
            world.destroyJoint(joint)
        }
    }

    /**
     * update gravity of all bubbles and apply water drag
     */
    private fun updateGravity() {
        // Also visits the bounds body; updateBubbleGravity returns early for it because its shape
        // is a chain, not a circle.
        var body = world.bodyList
        while (body != null) {
            updateBubbleGravity(body)
            body = body.next
        }
    }

    /**
     * update the gravity of the given bubble, modeling water movement
     */
    private fun updateBubbleGravity(body: Body) {
        val fixture = body.fixtureList
        val fixtureShape = fixture.shape
        if (fixtureShape !is CircleShape) {
            return
        }

        // The attraction point is (5, 5), the centre of the bounds' bottom box.
        val absolutePosition = Vec2(worldWidth, worldWidth).mul(0.5f)
        val position = fixture.body.position
        val radius = fixtureShape.radius
        // Force scales with circle area times waterDensity; for radius 1 that is about 2.51.
        val surfaceArea = radius * radius * kotlin.math.PI * waterDensity

        // Example with radius 1: a bubble at (5, 10) gives (0, -0.5), then (0, -1.5) after times
        // 3, so the force is about (0, -3.77) downward. A bubble at (5, 0) gives (0, 0.5), then
        // (0, 1.5), which the 0.2 factor cuts to (0, 0.3) for about 0.75 upward. Horizontal pull
        // is always scaled by 0.1.
        val normalizedPosition = absolutePosition.sub(position).mul(1.0f / worldWidth)
        val clampedPosition = normalizedPosition.clamp(-1.0f, 1.0f)
        val moveTowardsCenter = clampedPosition.mul(3.0f)
        if (moveTowardsCenter.y > 0) {
            moveTowardsCenter.y *= 0.2f
        }
        moveTowardsCenter.x *= 0.1f
        val force = moveTowardsCenter.mul(surfaceArea.toFloat())
        fixture.body.applyForce(force, fixture.body.position)
    }

}
