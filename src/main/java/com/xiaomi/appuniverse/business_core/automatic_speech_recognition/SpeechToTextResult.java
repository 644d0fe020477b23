package com.xiaomi.appuniverse.business_core.automatic_speech_recognition;

/**
 * Posted on the event bus when speech was recognised: the text, and what the caller handed to
 * ASRManager.startSpeechRecognition with it.
 */
public class SpeechToTextResult {
    private final String text;
    private final Object transfer;

    public SpeechToTextResult(String text, Object transfer) {
        this.text = text;
        this.transfer = transfer;
    }

    public String getText() {
        return text;
    }

    public Object getTransfer() {
        return transfer;
    }
}
