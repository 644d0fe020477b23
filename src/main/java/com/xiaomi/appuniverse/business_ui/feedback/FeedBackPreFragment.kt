/*
 * Runs a network diagnostic before the feedback page opens, using the DgTaskManager from
 * getPreInstance. onCreateView binds the views, and onViewCreated registers this fragment as the
 * task callback and copies local files. It then calls check, which stops early when there is no
 * connection and otherwise runs runTask. Status changes arrive in onTaskStatusUpdate: success
 * hands off to the host's loadFeedbackPage, and failure shows a message chosen by the network
 * state. onDetach unregisters the callback, and each outcome is tracked through analyticView.
 */
package com.xiaomi.appuniverse.business_ui.feedback

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils
import com.xiaomi.appuniverse.common.compat.ConnectivityManagerCompat
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.NetworkAccessibility
import com.xiaomi.appuniverse.widget.SimpleLodingView

/***
 * 意见反馈之前进行诊断
 */
class FeedBackPreFragment : Fragment(), View.OnClickListener, IDiagnosticTask.Callback {

    private val TAG = "FeedBackPreFragment"

    /**
     * Set in onViewCreated and cleared in onDetach, which dereferences it with !!, so
     * onViewCreated must have run first.
     */
    var dgTaskManager: DgTaskManager? = null

    /**
     * The stub is inflated on the first startLoading, so loadingView stays null until the task
     * actually starts.
     */
    var loadingViewStub: ViewStub? = null
    var loadingView: SimpleLodingView? = null
    var feedResultView: RelativeLayout? = null
    var feedbackMessage: TextView? = null
    var certWLANButton: Button? = null

    /**
     * Each call records one COUNT_ONLY_VIEW event under feedbackPreNetwork, with the given state
     * in the networkState extra.
     */
    private fun analyticView(networkState: String) {
        val params = AnalyticParams.commonParams()
        params.addExt("networkState", networkState)
        AnalyticsUtils.trackEvent(
            "COUNT_ONLY_VIEW",
            "feedbackPreNetwork",
            params
        )
    }

    private fun check() {
        val accessibility = ConnectivityManagerCompat.getNetworkAccessibility()
        // A null result, or any state other than NOT_CONNECTED, falls through to runTask; only a
        // definite no-connection skips the diagnostic and shows no loading.
        if (accessibility != null) when (accessibility) {
            NetworkAccessibility.NOT_CONNECTED -> {
                feedResultView?.visibility = View.VISIBLE
                feedbackMessage?.setText(R.string.feedback_no_network)
                certWLANButton?.visibility = View.INVISIBLE
                analyticView("noNetwork")
                return
            }
            else -> {
            }
        }
        runTask()
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // The framework action bar may be null, and then the title is left unchanged.
        val actionBar = activity.actionBar
        if (actionBar != null) {
            actionBar.setTitle(R.string.feedback_choose_issue_type)
        }
    }

    // start loading view
    fun startLoading() {
        ensureLoadingView()
        loadingView?.startLoading(true)
    }

    private fun ensureLoadingView() {
        if (loadingView == null) {
            // If the stub is null, the cast yields null and setTransparent is skipped.
            loadingView = loadingViewStub?.inflate() as SimpleLodingView?
            loadingView?.setTransparent(true)
        }
    }

    override fun onClick(v: View?) {
        val intent = Intent(Intent.ACTION_VIEW)
        val contentUrl: Uri = Uri.parse("https://www.baidu.com/")
        intent.setData(contentUrl)
        // setPackage limits the view intent to the com.android.browser package.
        intent.setPackage("com.android.browser")
        startActivity(intent)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_feedback_pre, container, false)
        loadingViewStub = view.findViewById(R.id.loading_view_stub)
        feedResultView = view.findViewById(R.id.feed_result_view)
        certWLANButton = view.findViewById(R.id.cert_wlan_button)
        feedbackMessage = view.findViewById(R.id.feedback_message)
        certWLANButton?.setOnClickListener(this)
        return view
    }

    override fun onDetach() {
        super.onDetach()
        // The status is only logged; nothing stops the task, so its work goes on after detach.
        if (dgTaskManager!!.status() == IDiagnosticTask.TaskStatus.RUNNING) {
            Log.i(TAG, "fragment detached, pre task keep running in background.")
        }
        // Without this, later status updates would reach a fragment whose activity is null.
        dgTaskManager!!.removeTaskStatusCallback()
        dgTaskManager = null
    }

    override fun onTaskStatusUpdate() {
        // Called by the manager and also directly from runTask, so a task already past READY is
        // handled at once.
        val status = dgTaskManager?.status()
        if (status != null) {
            when (status) {
                IDiagnosticTask.TaskStatus.SUCCESS -> {
                    stopLoading()
                    analyticView("success")
                    dgTaskManager?.removeTaskStatusCallback()
                    (activity as FeedbackActivity).loadFeedbackPage()
                }
                IDiagnosticTask.TaskStatus.FAILED -> {
                    stopLoading()
                    feedResultView?.visibility = View.VISIBLE
                    // check network status
                    val networkAccessibility =
                        ConnectivityManagerCompat.getNetworkAccessibility()
                    // Example: on a captive portal, CAPTIVE_PORTAL is the only branch that shows
                    // the certification button. A connected network that still failed shows the
                    // WLAN message when isFreeNetworkConnected is true, and the metered message
                    // otherwise.
                    when (networkAccessibility) {
                        NetworkAccessibility.NOT_CONNECTED -> {
                            feedbackMessage?.setText(R.string.feedback_no_network)
                            certWLANButton?.visibility = View.INVISIBLE
                        }
                        NetworkAccessibility.CAPTIVE_PORTAL -> {
                            feedResultView?.visibility = View.VISIBLE
                            certWLANButton?.visibility = View.VISIBLE
                            feedbackMessage?.setText(R.string.feedback_need_cert)
                        }
                        else -> if (ConnectivityManagerCompat.isFreeNetworkConnected()) {
                            feedbackMessage?.setText(R.string.feedback_wlan_error)
                            certWLANButton?.visibility = View.INVISIBLE
                        } else {
                            feedbackMessage?.setText(R.string.feedback_metered_error)
                            certWLANButton?.visibility = View.INVISIBLE
                        }
                    }
                    // Every failure branch reports noNetwork, the same value check sends when
                    // offline.
                    analyticView("noNetwork")
                }
                else -> {
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // prepare network diagnose tasks
        dgTaskManager = DgTaskManager.getPreInstance()
        // Registered before check, so status changes from startConnectWork in runTask reach
        // onTaskStatusUpdate.
        dgTaskManager?.setTaskStatusCallback(this)
        dgTaskManager?.copyLocalFiles()
        check()
    }

    private fun runTask() {
        // Only READY starts work and the loading view. RUNNING, SUCCESS or FAILED go straight to
        // onTaskStatusUpdate, where RUNNING falls into the empty branch and shows nothing.
        if (dgTaskManager?.status() == IDiagnosticTask.TaskStatus.READY) {
            dgTaskManager?.startConnectWork()
            startLoading()
        } else {
            onTaskStatusUpdate()
        }
    }

    // stop loading view
    fun stopLoading() {
        // Does nothing if the loading view was never inflated.
        loadingView?.stopLoading(false, 0)
    }
}
