/*
 * Runs the survey library's invitation flow against a local HTTPS survey server and checks the
 * measure points, invitations and participant requests the server records. Before each test the
 * library's static preferences and the server's records are cleared, the server's SSL context
 * becomes the default HTTPS socket factory and the server's URL goes into the survey.url property;
 * after each test these are undone. Tests poll with runUntil for the dialog or a measure point
 * type, and settle() waits out the queued tasks before checking that nothing happened.
 */
package de.qualatra.essenundtrinken

import android.app.Activity
import android.app.Dialog
import android.app.DialogFragment
import android.net.ConnectivityManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Looper
import android.widget.TextView
import de.peltezo.lib.MeasurePointType
import de.peltezo.lib.R
import de.peltezo.lib.model.LocalRequest
import de.peltezo.lib.model.MeasurePoint
import de.peltezo.lib.model.database.DatabaseHelper
import de.peltezo.lib.model.database.LocalRequestDaoImpl
import de.peltezo.lib.utils.DataStorage
import de.peltezo.lib.utils.DataValidator
import de.peltezo.lib.utils.JSONParser
import de.peltezo.server.SurveyServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.HttpsURLConnection

/** The survey library as MainActivity's resume starts it, against the stand-in survey server. */
@RunWith(RobolectricTestRunner::class)
class SurveyTest {
    /**
     * Replaced by startAgain whenever a test brings the server back after stopping it.
     */
    private lateinit var server: SurveyServer
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Built anew on every access over the app's database helper, so each check reads the stored
     * requests as they are at that moment.
     */
    private val dao get() = LocalRequestDaoImpl(DatabaseHelper.newInstance(app))
    /**
     * Taken at construction, before startServer installs the server's factory, so stopServer can
     * put the default back.
     */
    private val sslFactory = HttpsURLConnection.getDefaultSSLSocketFactory()

    @Before
    fun startServer() {
        // The library keeps the first preferences it sees in a static field; each test has its own app.
        ReflectionHelpers.setStaticField(DataStorage::class.java, "pref", null)
        SurveyServer.measures.clear()
        SurveyServer.invitations.clear()
        SurveyServer.participantRequests.clear()
        // HTTPS connections that use the default socket factory now go through the server's SSL
        // context.
        HttpsURLConnection.setDefaultSSLSocketFactory(SurveyServer.sslContext().socketFactory)
        startAgain()
    }

    private fun startAgain() {
        server = SurveyServer.start()
        System.setProperty("survey.url", server.url())
    }

    @After
    fun stopServer() {
        server.stop()
        System.clearProperty("survey.url")
        HttpsURLConnection.setDefaultSSLSocketFactory(sslFactory)
    }

    private fun fragment(main: Activity) = main.fragmentManager.findFragmentByTag("_ir_dialog_") as DialogFragment?

    private fun awaitDialog(main: Activity): Dialog {
        runUntil { fragment(main)?.dialog?.isShowing == true }
        return fragment(main)!!.dialog
    }

    private fun types() = SurveyServer.measures.map { it["measureEventType"] }

    /** Lets the library's queued tasks (plain execute() runs them one at a time) finish and show their results. */
    private fun settle() {
        // A marker task queued behind the library's tasks on the serial executor runs only after
        // all of them; idling the main looper then runs their result callbacks.
        val done = AtomicBoolean()
        AsyncTask.SERIAL_EXECUTOR.execute { done.set(true) }
        runUntil { done.get() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun invitedDeviceSeesTheInvitationAndShowReachesTheServer() {
        val dialog = awaitDialog(launchApp())
        // single() below needs exactly one recorded measure point, so SHOW is awaited first.
        runUntil { "SHOW" in types() }
        assertEquals(listOf("Ihre Meinung ist gefragt", "Nehmen Sie an einer kurzen Umfrage zu dieser App teil?",
                "Teilnehmen", "Jetzt nicht", "Nie teilnehmen"),
                listOf(R.id.invitationTitle, R.id.invitationText, R.id.participateButton, R.id.doNotParticipateButton,
                        R.id.neverParticipateButton).map { dialog.findViewById<TextView>(it).text.toString() })
        val show = SurveyServer.measures.single()
        assertEquals(listOf(SurveyServer.invitations.single(), "eut-sample-1", "eut"),
                listOf(show["surveyInvitationId"], show["sampleIdentifier"], show["appIdentifier"]))
        assertTrue(SurveyServer.participantRequests.single().contains("participantIdentifier=" + show["participantIdentifier"]))
    }

    @Test
    fun eachButtonClosesTheInvitationAndSendsItsPointAndNeverIsRemembered() {
        var main = launchApp()
        // Each button is clicked on its own launch, and every click is followed by a new launch,
        // so there are four launches in all.
        for ((button, type) in listOf(R.id.participateButton to "PARTICIPATE",
                R.id.doNotParticipateButton to "DOES_NOT_PARTICIPATE", R.id.neverParticipateButton to "OPT_OUT")) {
            val dialog = awaitDialog(main)
            dialog.findViewById<TextView>(button).performClick()
            runUntil { type in types() }
            assertFalse(dialog.isShowing)
            if (type == "PARTICIPATE") {
                // Only the participate button opens the sample's survey page, as the data of the
                // started activity.
                assertEquals(Uri.parse("https://127.0.0.1/survey/eut-sample-1"), shadowOf(main).nextStartedActivity.data)
            }
            main = launchApp()
        }
        // The fourth launch, after the opt-out, still makes a participant request, but the server
        // handed out only three invitations and no dialog appears.
        runUntil { SurveyServer.participantRequests.size == 4 }
        settle()
        assertNull(fragment(main))
        assertEquals(3, SurveyServer.invitations.size)
    }

    @Test
    fun aPointThatCannotBeSentIsStoredAndSentAtTheNextStart() {
        val dialog = awaitDialog(launchApp())
        runUntil { "SHOW" in types() }
        server.stop()
        // With the server stopped the DOES_NOT_PARTICIPATE point cannot be sent and ends up as a
        // local request in the database.
        dialog.findViewById<TextView>(R.id.doNotParticipateButton).performClick()
        runUntil { dao.allLocalRequest.isNotEmpty() }
        // Once the server is back, the next launch sends the stored point with the first
        // invitation's id and deletes the local copy.
        startAgain()
        launchApp()
        runUntil { "DOES_NOT_PARTICIPATE" in types() }
        assertEquals(SurveyServer.invitations[0], SurveyServer.measures.first { it["measureEventType"] == "DOES_NOT_PARTICIPATE" }["surveyInvitationId"])
        assertTrue(dao.allLocalRequest.isEmpty())
    }

    @Test
    fun aLockedUserIsNotAskedAndSeesNothing() {
        // A doNotAskUntil a minute ahead locks the user, so launching makes no participant request
        // and shows no dialog.
        DataStorage.setValue(app, "doNotAskUntil", System.currentTimeMillis() + 60000)
        val main = launchApp()
        settle()
        assertNull(fragment(main))
        assertTrue(SurveyServer.participantRequests.isEmpty())
    }

    @Test
    fun offlineNothingIsAskedAndStoredPointsStay() {
        dao.createLocalRequest(LocalRequest.createFromMeasurePoint(MeasurePoint.createByType(MeasurePointType.SHOW, app)))
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // With no WiFi, mobile or active network, ConnectivityManager reports the device as
        // offline.
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null)
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null)
        connectivity.setActiveNetworkInfo(null)
        launchApp()
        settle()
        assertTrue(SurveyServer.participantRequests.isEmpty())
        assertEquals(1, dao.allLocalRequest.size)
    }

    @Test
    fun theLockLastsUntilDoNotAskUntilPlusTheOptOutBlockingTime() {
        // The lock ends at doNotAskUntil plus optOutBlockingTime: now - 1000 + 60000 is still 59
        // seconds ahead, so the user is locked; with 0 the lock ended a second ago.
        DataStorage.setValue(app, "doNotAskUntil", System.currentTimeMillis() - 1000)
        DataStorage.setValue(app, "optOutBlockingTime", 60000L)
        assertTrue(DataValidator.isUserCurrentlyLocked(app))
        DataStorage.setValue(app, "optOutBlockingTime", 0L)
        assertFalse(DataValidator.isUserCurrentlyLocked(app))
    }

    @Test
    fun aStoredMeasurePointComesBackWholeAndIsDeleted() {
        DataStorage.setValue(app, "surveyInvitationId", "eut-7")
        // A space and an ampersand in the sample identifier must come back unchanged from the
        // stored request.
        DataStorage.setValue(app, "sampleIdentifier", "s 1&2")
        DataStorage.setValue(app, "appIdentifier", "eut")
        val point = MeasurePoint.createByType(MeasurePointType.OPT_OUT, app)
        dao.createLocalRequest(LocalRequest.createFromMeasurePoint(point))
        val stored = dao.allLocalRequest.single()
        val back = MeasurePoint.createByLocalRequest(app, stored)
        assertEquals(listOf(MeasurePointType.OPT_OUT, "eut-7", "s 1&2", "eut", point.timestamp),
                listOf(back.measurePointType, back.surveyInvitationId, back.sampleIdentifier, back.appIdentifier, back.timestamp))
        dao.deleteLocalRequest(stored.id)
        assertTrue(dao.allLocalRequest.isEmpty())
    }

    @Test
    fun aResponseWithoutParticipantBlocksAndOneWithoutDoNotAskUntilFails() {
        // A response with doNotAskUntil and no participant gives no sample, marks the user blocked
        // and stores 1234; an empty object makes the parser throw.
        assertNull(JSONParser.memberInvitationParser(app, """{"doNotAskUntil": 1234}""").sample)
        assertTrue(DataStorage.getBooleanValue(app, "is_blocked"))
        assertEquals(1234L, DataStorage.getLongValue(app, "doNotAskUntil"))
        assertThrows(Exception::class.java) { JSONParser.memberInvitationParser(app, "{}") }
    }
}
