/*
 * Runs one speech recognition at a time through the platform SpeechRecognizer.
 * startSpeechRecognition destroys any recogniser still held and starts a new one for free-form
 * speech. Its listener posts the first hypothesis on the event bus with the caller's bundle, then
 * destroys that recogniser on a result or an error. The singleton keeps only the current
 * recogniser, so a new start ends the session before it.
 */
package com.xiaomi.appuniverse.business_core.automatic_speech_recognition;

import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.ui.BaseActivity;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper;

import java.util.ArrayList;

/**
 * Voice input for search through the device's speech recogniser. The recognised text is posted as a
 * SpeechToTextResult together with the caller's bundle.
 */
public class ASRManager {
    private static final String TAG = "ASRManager";
    /**
     * volatile so the double-checked locking in getInstance does not hand out a partly built
     * instance.
     */
    private static volatile ASRManager sInstance;

    /**
     * The recogniser of the latest session, or null; release clears it only while it still refers
     * to the recogniser being released.
     */
    private SpeechRecognizer mRecognizer;

    private ASRManager() {
    }

    public static ASRManager getInstance() {
        if (sInstance == null) {
            synchronized (ASRManager.class) {
                if (sInstance == null) {
                    sInstance = new ASRManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * True when the device has a speech recogniser.
     */
    public boolean isEnabled() {
        return SpeechRecognizer.isRecognitionAvailable(AppGlobals.getContext());
    }

    /**
     * Listens once; transfer comes back with the text. Must be called on the main thread.
     */
    public void startSpeechRecognition(BaseActivity activity, final Bundle transfer) {
        if (!isEnabled()) {
            Log.w(TAG, "no speech recognizer on this device");
            return;
        }
        if (mRecognizer != null) {
            // Ends a session still in progress before a new one begins.
            mRecognizer.destroy();
        }
        final SpeechRecognizer recognizer = SpeechRecognizer.createSpeechRecognizer(activity);
        mRecognizer = recognizer;
        recognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onResults(Bundle results) {
                // Only the first hypothesis is posted. A null or empty list posts nothing, but the
                // recogniser is still released.
                ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (texts != null && !texts.isEmpty()) {
                    EventBusWrapper.post(new SpeechToTextResult(texts.get(0), transfer));
                }
                release(recognizer);
            }

            @Override
            public void onError(int error) {
                Log.w(TAG, "speech recognition failed: " + error);
                release(recognizer);
            }

            @Override
            public void onReadyForSpeech(Bundle params) {
            }

            @Override
            public void onBeginningOfSpeech() {
            }

            @Override
            public void onRmsChanged(float rmsdB) {
            }

            @Override
            public void onBufferReceived(byte[] buffer) {
            }

            @Override
            public void onEndOfSpeech() {
            }

            @Override
            public void onPartialResults(Bundle partialResults) {
            }

            @Override
            public void onEvent(int eventType, Bundle params) {
            }
        });
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        recognizer.startListening(intent);
    }

    private void release(SpeechRecognizer recognizer) {
        recognizer.destroy();
        // The listener holds its own recogniser, so a late callback from an older session destroys
        // only that one and leaves a newer mRecognizer in place.
        if (mRecognizer == recognizer) {
            mRecognizer = null;
        }
    }
}
