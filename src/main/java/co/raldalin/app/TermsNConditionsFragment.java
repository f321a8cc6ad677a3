/*
 * Inflates the terms layout, hides its own header and underlines the privacy text, whose tap opens
 * a browser. It then reads the Terms asset on the main thread, renders it as HTML with email
 * addresses turned into links, and swaps the progress bar for the content. All of this finishes
 * inside onCreateView, before the view is returned.
 */
package co.raldalin.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Support tab: the terms from the "Terms" asset, shown as TermsNConditionsActivity shows them.
 */
public class TermsNConditionsFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tnc, container, false);
        // SupportFragment already shows the header, so the layout's own header is hidden here.
        ((View) rootView.findViewById(R.id.actionbar_text).getParent()).setVisibility(View.GONE);
        TextView content = (TextView) rootView.findViewById(R.id.tnc_content);
        TextView privacyText = (TextView) rootView.findViewById(R.id.tnc_privacy_policy);
        privacyText.setText(Html.fromHtml("<u>Privacy Policy</u>"));
        privacyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/privacypolicy.php")));
            }
        });

        StringBuilder buf = new StringBuilder();
        try {
            // Lines are joined with no separator, so line breaks in the asset are dropped and
            // layout comes only from the HTML tags. Example: "a" and "b" become "ab". An
            // IOException keeps whatever text was read before it, possibly none.
            BufferedReader in = new BufferedReader(new InputStreamReader(getActivity().getAssets().open("Terms"), "UTF-8"));
            String str;
            while ((str = in.readLine()) != null) {
                buf.append(str);
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        content.setText(Html.fromHtml(buf.toString()));
        // Runs after setText, because setText replaces the text and its spans; only email
        // addresses are linked by this call.
        Linkify.addLinks(content, Linkify.EMAIL_ADDRESSES);
        // The content is shown and the progress bar hidden in every case, even when the read
        // failed.
        rootView.findViewById(R.id.tnc_main).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.tnc_progressbar).setVisibility(View.GONE);
        return rootView;
    }
}
