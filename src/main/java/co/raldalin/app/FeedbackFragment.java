/*
 * On send, rejects blank or whitespace-only text with a field error; otherwise it builds a mailto
 * SENDTO intent with a fixed subject and the message as body. SENDTO with a mailto URI is matched
 * only by apps that handle mailto links. When no such app exists, startActivity throws
 * ActivityNotFoundException, which is caught to show a toast.
 */
package co.raldalin.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Support tab: the message typed here is sent by mail to the support address.
 */
public class FeedbackFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_feedback, container, false);
        // final so the click listener can read the field each time it is tapped.
        final EditText message = (EditText) rootView.findViewById(R.id.feedback_msg);
        rootView.findViewById(R.id.feedback_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (message.getText().toString().trim().equals("")) {
                    message.setError("Enter your message");
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:help@support.example"));
                intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
                // The body is the raw text, surrounding whitespace included; only the emptiness
                // check trims.
                intent.putExtra(Intent.EXTRA_TEXT, message.getText().toString());
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), "No email app installed", Toast.LENGTH_LONG).show();
                }
            }
        });
        return rootView;
    }
}
