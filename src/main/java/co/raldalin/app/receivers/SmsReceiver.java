/*
 * Scans each message part delivered with the broadcast and rebroadcasts every match, so one intent
 * can produce several "sms" broadcasts.
 */
package co.raldalin.app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Hands the code of an incoming verification SMS on to VerifyMobileActivity ("sms" broadcast).
 */
public class SmsReceiver extends BroadcastReceiver {
    /**
     * Captures exactly four digits before the fixed sentence; find() allows other text around it.
     */
    static final Pattern CODE = Pattern.compile("(\\d{4}) is your Raldalin verification code");

    @Override
    public void onReceive(Context context, Intent intent) {
        for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            Matcher matcher = CODE.matcher(message.getMessageBody());
            if (matcher.find()) {
                // group(1) is the four-digit code alone, sent as the "code" extra.
                context.sendBroadcast(new Intent("sms").putExtra("code", matcher.group(1)));
            }
        }
    }
}
