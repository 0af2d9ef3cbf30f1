/*
 * Host card emulation service that answers NFC reader commands for a mobile card. onCreate passes
 * key text from the raw "s1pass" resource to the native library and keeps its return code in the
 * static state. onStartCommand stores the card number, site key and degree from the starting
 * intent; for a new issue it also broadcasts the result and persists the number.
 * processCommandApdu reloads the persisted number and hands each APDU to a background ApduTask.
 * That task drives the session's ApduProcessor under its lock and replies through
 * sendResponseApdu. Static fields are shared between the service callbacks and these worker
 * threads.
 */
package kr.ac.s1.mobilecardlib;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import apdu.ApduConstants;

import codec.TextCodec;

import debug.ByteLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import kr.co.s1.mobilecard.s1mobilecard.JniS1Pass;

import s1pass.ApduProcessor;

/**
 * S1 모바일 카드 서비스 클래스
 */
public class S1MobileCardService extends HostApduService {

    /**
     * Gates every ApduTask, since only the value 1 lets a command be answered. onCreate sets it
     * from loadKeyFile and onDestroy sets it to 0.
     */
    public static int state = 1;
    public static MobileCardSession session;
    public Application application;
    public static String siteKey = "YOUR_SITE_KEY";
    public static String cardNumber = ""; // 모바일 카드 번호
    public static int degree = 0; // 차수

    @Override
    public final void onCreate() {
        application = getApplication();
        // A new session is created on each onCreate, and its processor is the lock that all tasks
        // share.
        session = new MobileCardSession(application, 1);

        int identifier = application.getResources().getIdentifier("s1pass", "raw", application.getPackageName());
        InputStream inputStream = application.getResources().openRawResource(identifier);
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        String keyData = "";
        try {
            int i;
            // Copies the resource one byte at a time until read returns -1.
            while ((i = inputStream.read()) != -1) {
                outStream.write(i);
            }
            keyData = new String(outStream.toByteArray(), StandardCharsets.UTF_8);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Strips surrounding whitespace and line breaks before the text reaches the native loader.
        keyData = keyData.trim();
        state = new JniS1Pass().loadKeyFile(keyData);
        super.onCreate();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers no intent. processCommandApdu still reads the stored number.
        if (intent == null) {
            // Returning early leaves the number, key and degree from any earlier start untouched.
            return START_STICKY;
        }
        cardNumber = intent.getStringExtra("strCardNum"); // 모바일 카드 번호
        siteKey = intent.getStringExtra("strSiteKey");
        degree = intent.getIntExtra("nDegree", 0); // 차수

        // A missing extra defaults to true, so an intent without it counts as a new issue.
        boolean isNewIssuing = intent.getBooleanExtra("isNewIssuing", true);
        if (isNewIssuing) {
            // 결과 Intent 전송
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(application);
            Intent resultIntent = new Intent("MOBILE_CARD_RESULT");
            broadcastManager.sendBroadcast(resultIntent);

            // 카드번호를 sp에 저장
            SharedPreferences sp = getSharedPreferences("STR_CARD_NUM", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("STR_CARD_NUM", cardNumber);
            editor.apply();
        }
        return START_STICKY;
    }

    @Override
    public final void onDeactivated(int reason) {

    }

    @Override
    public final void onDestroy() {
        session = null;
        state = 0;
        System.gc();
        super.onDestroy();
    }

    /**
     *
     * @param commandApdu NFC APDU
     * @return null 값 반환
     */
    @Override
    public final byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {
        if (commandApdu == null) {
            return null;
        }

        // 카드번호를 sp에서 가져옴
        SharedPreferences sp = getSharedPreferences("STR_CARD_NUM", Context.MODE_PRIVATE);
        // Whenever a stored number exists, it overrides the static field, including any number
        // from an intent that had isNewIssuing set to false.
        if (null != (sp.getString("STR_CARD_NUM", null))) {
            cardNumber = (sp.getString("STR_CARD_NUM", null));
        }

        Thread t = new Thread(new ApduTask(commandApdu));
        t.start();
        // A null return sends no immediate reply; the task answers later.
        return null;
    }

    /**
     * APDU Process Thread
     */
    public final class ApduTask implements Runnable {
        public byte[] apdu;
        // The session this task was created under, so onDestroy clearing the static field does not
        // reach a task that is already running.
        private final MobileCardSession session = S1MobileCardService.session;

        public ApduTask(byte[] apduCommand) {
            apdu = apduCommand;
        }

        @Override
        public final void run() {
            boolean validSequence = true;
            // When state is not 1, the task sends nothing at all.
            if (1 == state) {
                byte[] response;
                // The number must be exactly 13 characters; any other length sends a null
                // response.
                if (cardNumber.length() != 13) {
                    response = null;
                } else {
                    ApduProcessor processor = session.processor;
                    synchronized (processor) {
                        processor.parseCommand(apdu, siteKey, cardNumber, degree);
                        // Step 4 resets both fields to -1 first, so it can never match the pair
                        // test below.
                        if (4 == processor.step) {
                            processor.nextStep = -1;
                            processor.step = -1;
                        }
                        int step = processor.step;
                        // 연속된 단계 조합이면 상태를 초기화하고 고정 응답을 반환
                        if (1 == step && 2 == processor.nextStep
                                || (2 == step && 3 == processor.nextStep || 3 == step && 4 == processor.nextStep)) {
                            // For example, step 2 with nextStep 3 matches, so the next parse sees
                            // both fields at -1 and RESET_RESPONSE is sent.
                            processor.nextStep = -1;
                            processor.step = -1;
                            validSequence = false;
                        }
                        if (!validSequence) {
                            response = ApduConstants.RESET_RESPONSE;
                        } else if (processor.commandMode != 0) {
                            String cardData = TextCodec.encode(processor.getCardData());
                            JniS1Pass pass = new JniS1Pass();
                            response = pass.makeCommandAPDU(processor.commandApdu, processor.siteKey, cardData);
                            ByteLogger.log(response);
                            pass.getError();
                            processor.error = pass.getError();
                        } else {
                            // Mode 0 lets the processor build the reply itself.
                            response = processor.buildResponse();
                        }
                    }
                }
                // Called from the worker thread for every path that reaches it, including a null
                // response.
                sendResponseApdu(response);
            }
        }
    }
}
