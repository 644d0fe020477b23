package com.xiaomi.appuniverse.business_ui.detail

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import com.xiaomi.appuniverse.DeviceRun
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.StoreServerTestRunner
import com.xiaomi.appuniverse.common.component.itembinders.bindComponent
import com.xiaomi.appuniverse.common.network.retrofit.repository.CoroutineRepository
import com.xiaomi.appuniverse.openLink
import com.xiaomi.appuniverse.signIn
import com.xiaomi.appuniverse.stubs.server.StoreServer
import com.xiaomi.appuniverse.ui.comment.CommentsActivity
import com.xiaomi.appuniverse.ui.detail.AppDetailFragmentV2
import com.xiaomi.appuniverse.util.UIUtils
import com.xiaomi.appuniverse.util.UserAgreement
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper
import com.xiaomi.appuniverse.views
import com.xiaomi.appuniverse.visibleTexts
import com.xiaomi.appuniverse.waitFor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.net.URL

/**
 * Reviews: the detail page's Reviews tab, where the rate row opens the editor (again once a
 * sign-in refreshes it after a review), a review is liked and "More reviews" opens it, the
 * comments link, whose menu writes a review that posts, the reviews page, the account's own
 * review, under its name, whose label opens its reviews, where "More reviews" opens the review,
 * and the review editor's length check and status-bar padding request. Writing asks for an
 * installed app and a user signed in (by the test, as the phone's account settings do).
 */
@RunWith(StoreServerTestRunner::class)
@Config(qualifiers = "w360dp-h2000dp")
class AppReviewsTest {

    @Before
    fun agree() {
        UserAgreement.notifyUserAgree()
    }

    @Test
    fun reviewsTabRatesLikesAndOpensAReview() {
        DeviceRun().installApp(NOTES, 412)
        signIn()
        val page = openReviewsTab()
        val row = waitFor { page.reviewsTab()?.let { findReview(it, REVIEW) } }!!
        views(page.reviewsTab()!!).first { it is RateAppView }.findViewById<View>(R.id.tvWriteReview).performClick()
        assertEquals(CommentEditActivity::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)

        row.findViewById<View>(R.id.tvLikeCount).performClick()
        assertEquals(15, waitFor { likes(1001, 50003).takeIf { it == 15 } })
        assertEquals("15", row.findViewById<android.widget.TextView>(R.id.tvLikeCount).text.toString())

        row.findViewById<View>(R.id.tv_more_comment).performClick()
        val thread = Robolectric.buildActivity(AppReviewsActivity::class.java, shadowOf(page).nextStartedActivity).setup().get()
        assertNotNull(waitFor { visibleTexts(thread.window.decorView).takeIf { REVIEW in it } })
    }

    @Test
    fun starsOpenTheEditorAgainAfterARefresh() {
        DeviceRun().installApp(NOTES, 412)
        signIn()
        val page = openReviewsTab()
        val rate = waitFor { page.reviewsTab()?.let { views(it) }?.firstOrNull { it is RateAppView } } as RateAppView
        val appId = rate.getReviewNativeContext().pageRefInfo.getTransmitParam("appId")
        // a review posted, then a sign-in through the row's login dialog refreshes the row
        EventBusWrapper.post(AppReviewsFragmentHelper.DetailCommentEvent("commentSuccess", 4000L, appId))
        rate.onLoginSucceed("20250101", null, null)

        val stars = rate.findViewById<StarBar>(R.id.starBar)
        stars.onTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_UP, stars.width * 0.9f, stars.height / 2f, 0))
        assertEquals(CommentEditActivity::class.java.name, shadowOf(page).nextStartedActivity?.component?.className)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the stars are drawn
    fun starsPickedAfterTheRowIsBoundAgainAreFilled() {
        DeviceRun().installApp(NOTES, 412)
        signIn()
        val page = openReviewsTab()
        val rate = waitFor { page.reviewsTab()?.let { views(it) }?.firstOrNull { it is RateAppView } } as RateAppView
        val appId = rate.getReviewNativeContext().pageRefInfo.getTransmitParam("appId")
        // a review posted, then the row bound again, as the list binds it when it comes back into view
        EventBusWrapper.post(AppReviewsFragmentHelper.DetailCommentEvent("commentSuccess", 4000L, appId))
        rate.bindComponent(rate.getReviewNativeContext(), rate.getItemRefInfoInterface() as RateAppData, 0)

        val stars = rate.findViewById<StarBar>(R.id.starBar)
        val none = drawn(stars)
        stars.onTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_UP, stars.width * 0.9f, stars.height / 2f, 0))
        assertFalse(drawn(stars).sameAs(none))
    }

    @Test
    fun commentsLinkLeadsToTheAppsReviews() {
        // without the web detail page in the web resources, a link opens the native detail page,
        // whose ratings row opens the app's reviews
        DeviceRun().installApp(NOTES, 412)
        signIn()
        val page = openLink("market://comments?id=$NOTES") { "Ratings (3)" in visibleTexts(it.window.decorView) }
        page.findViewById<View>(R.id.rating_button).performClick()
        val comments = Robolectric.buildActivity(CommentsActivity::class.java, shadowOf(page).nextStartedActivity).setup().get()

        val texts = waitFor { visibleTexts(comments.window.decorView).takeIf { REVIEW in it } }
        assertNotNull(texts)
        assert("Lost a note after the last update." in texts!!)

        // installed and signed in, the menu's "Edit review" opens the editor, and the review posts
        // once the page has the app's info, which names the app the review is for
        val edit = waitFor {
            shadowOf(comments).clickMenuItem(R.string.edit_comment)
            shadowOf(comments).nextStartedActivity?.takeIf { it.getStringExtra("itemId") != null }
        }
        val editor = Robolectric.buildActivity(CommentEditActivity::class.java, edit).setup().get()
        editor.findViewById<StarBar>(R.id.starBar).setScore(4)
        editor.findViewById<EditText>(R.id.commentEdit).setText("Syncs well between my phones.")
        editor.findViewById<View>(R.id.btnSubmit).performClick()
        assertNotNull(waitFor { store("usercomment/app/listV2?itemId=1001").takeIf { "Syncs well between my phones." in it } })
    }

    @Test
    fun ownReviewCardOpensTheAccountsReviews() {
        DeviceRun().installApp(NOTES, 412)
        signIn()
        val intent = Intent(RuntimeEnvironment.getApplication(), CommentEditActivity::class.java)
            .putExtra("itemId", "1001").putExtra("score", 5).putExtra("versionName", "4.1.2").putExtra("versionCode", "412")
        val editor = Robolectric.buildActivity(CommentEditActivity::class.java, intent).setup().get()
        editor.findViewById<EditText>(R.id.commentEdit).setText(OWN)
        editor.findViewById<View>(R.id.btnSubmit).performClick()
        assertNotNull(waitFor { store("usercomment/app/listV2?itemId=1001").takeIf { OWN in it } })

        // the Reviews tab shows the account's review as its own card, titled, under the account,
        // with the label
        val page = openReviewsTab()
        val label = waitFor {
            page.reviewsTab()?.let { views(it) }?.filter { it.id == R.id.tv_show_my_comment && it.isShown }?.takeIf { it.isNotEmpty() }
        }!!
        assertEquals(1, label.size)
        assert(visibleTexts(label[0].parent as View).containsAll(listOf("My reviews", OWN, ACCOUNT)))

        label[0].performClick()
        val mine = Robolectric.buildActivity(AppReviewsActivity::class.java, shadowOf(page).nextStartedActivity).setup().get()
        val texts = waitFor { visibleTexts(mine.window.decorView).takeIf { OWN in it } }
        assert(REVIEW !in texts!!)

        // the list's "More reviews" opens the review's page
        findReview(mine.window.decorView, OWN)!!.findViewById<View>(R.id.tv_more_comment).performClick()
        val thread = Robolectric.buildActivity(AppReviewsActivity::class.java, shadowOf(mine).nextStartedActivity).setup().get()
        assertNotNull(waitFor { visibleTexts(thread.window.decorView).takeIf { OWN in it } })
    }

    @Test
    fun reviewsPageListsTheAppsReviews() {
        // the intent the detail page's "All reviews" sends, with the detail the page loaded
        val detail = runBlocking(Dispatchers.IO) { CoroutineRepository.getAppDetailBasicInfo("1004", HashMap()) }
        val intent = Intent(RuntimeEnvironment.getApplication(), AppReviewsActivity::class.java)
            .putExtra("pageType", "reviewList").putExtra("title", "Paper Lantern Reader").putExtra("app_detail", detail)
        val reviews = Robolectric.buildActivity(AppReviewsActivity::class.java, intent).setup().get()

        val texts = waitFor { visibleTexts(reviews.window.decorView).takeIf { "Great reader, import could be quicker." in it } }
        assertNotNull(texts)
        assert("The night mode is lovely for reading in bed." in texts!!)
    }

    @Test
    fun tooShortReviewIsRefused() {
        // the intent the rating bar sends after four stars
        val intent = Intent(RuntimeEnvironment.getApplication(), CommentEditActivity::class.java)
            .putExtra("itemId", "1004").putExtra("score", 4).putExtra("versionName", "9.5").putExtra("versionCode", "95")
        val editor = Robolectric.buildActivity(CommentEditActivity::class.java, intent).setup().get()

        editor.findViewById<EditText>(R.id.commentEdit).setText("A")
        editor.findViewById<View>(R.id.btnSubmit).performClick()
        assertEquals("Your review is too short", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun editorTakesAStatusBarPaddingRequest() {
        // the request a web page sends through the JS bridge to the page it shows in
        val intent = Intent(RuntimeEnvironment.getApplication(), CommentEditActivity::class.java)
            .putExtra("itemId", "1004").putExtra("score", 4).putExtra("versionName", "9.5").putExtra("versionCode", "95")
        val editor = Robolectric.buildActivity(CommentEditActivity::class.java, intent).setup().get()
        UIUtils.setStatusBarPadding(editor, true)
        assertFalse(editor.isFinishing)
    }

    /** The app's detail page, opened from its details link, on its Reviews tab. */
    private fun openReviewsTab(): Activity {
        val page = openLink("market://details?id=$NOTES") { it.reviewsTab() != null }
        findText(page.window.decorView, "Reviews")!!.performClick()
        return page
    }

    private fun Activity.reviewsTab(): View? {
        val detail = (this as FragmentActivity).supportFragmentManager.fragments.firstOrNull { it is AppDetailFragmentV2 }
        return detail?.childFragmentManager?.fragments?.firstOrNull { it is DetailCommentFragment }?.view
    }

    /** The review's row, once the tab shows it. */
    private fun findReview(view: View, text: String): View? {
        if (view is ReviewItemView && text in visibleTexts(view)) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) findReview(view.getChildAt(i), text)?.let { return it }
        return null
    }

    private fun findText(view: View, text: String): View? {
        if (view is android.widget.TextView && view.text.toString() == text && view.isShown) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) findText(view.getChildAt(i), text)?.let { return it }
        return null
    }

    /** The view as it draws itself. */
    private fun drawn(view: View) = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }

    /** The review's like count as the store stand-in holds it. */
    private fun likes(appId: Long, reviewId: Long): Int {
        val list = JSONObject(store("usercomment/app/listV2?itemId=$appId")).getJSONArray("list")
        for (i in 0 until list.length()) {
            val main = list.getJSONObject(i).optJSONObject("data")?.optJSONObject("main") ?: continue
            if (main.getLong("id") == reviewId) return main.getInt("likeCount")
        }
        return -1
    }

    private fun store(path: String) = URL("${System.getProperty(StoreServer.BASE_URL_PROPERTY)}/$path").readText()

    private companion object {
        const val NOTES = "org.sample.pocketnotes"
        const val REVIEW = "Fast and simple, exactly what I need for shopping lists."
        const val OWN = "Quick to open, and checklists are easy to keep."
        /** signIn's user as the app names it to the store (its account's encrypted_user_id). */
        const val ACCOUNT = "c20250101"
    }
}
