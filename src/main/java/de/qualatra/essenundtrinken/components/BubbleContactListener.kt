/*
 * Tracks pairs of a sensor fixture and a dynamic-body fixture: a pair is recorded when their
 * contact ends and forgotten when contact begins again. fixturePairs therefore holds the pairs
 * that have separated since they last touched. Each pair is stored sensor first, whichever fixture
 * JBox2D reports as A.
 */
package de.qualatra.essenundtrinken.components

import org.jbox2d.callbacks.ContactImpulse
import org.jbox2d.callbacks.ContactListener
import org.jbox2d.collision.Manifold
import org.jbox2d.common.Vec2
import org.jbox2d.dynamics.BodyType
import org.jbox2d.dynamics.Fixture
import org.jbox2d.dynamics.contacts.Contact

/**
 * Physics engine contact listener tracking pairs of sensor and dynamic body fixtures.
 */
class BubbleContactListener(val waterLevel: Float, val gravity: Vec2) : ContactListener {

    // sensor/dynamic fixture pairs whose contact has ended, keyed by the sum of their hash codes
    val fixturePairs = hashMapOf<Int, Pair<Fixture,Fixture>>()

    override fun postSolve(contact: Contact?, impulse: ContactImpulse?) {
    }

    override fun endContact(contact: Contact?) {
        contact?.let {
            val fA = contact.fixtureA
            val fB = contact.fixtureB
            // Summing the hash codes makes the key independent of which fixture is A, so
            // beginContact removes the same entry that endContact stored.
            val collisionId = fA.hashCode() + fB.hashCode()
            if (fA.isSensor && fB.body?.type == BodyType.DYNAMIC) {
                fixturePairs[collisionId] = Pair(fA, fB)
            }
            if (fB.isSensor && fA.body?.type == BodyType.DYNAMIC) {
                fixturePairs[collisionId] = Pair(fB, fA)
            }
        }
    }

    override fun preSolve(contact: Contact?, oldManifold: Manifold?) {
    }

    override fun beginContact(contact: Contact?) {
        contact?.let {
            val fA = contact.fixtureA
            val fB = contact.fixtureB
            val collisionId = fA.hashCode() + fB.hashCode()
            // Both checks remove by the same key, so when both fixtures qualify the pair is
            // removed once and the second remove does nothing.
            if (fA.isSensor && fB.body?.type == BodyType.DYNAMIC) {
                fixturePairs.remove(collisionId)
            }
            if (fB.isSensor && fA.body?.type == BodyType.DYNAMIC) {
                fixturePairs.remove(collisionId)
            }
        }
    }

}
