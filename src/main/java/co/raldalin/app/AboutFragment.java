/*
 * Inflates the about layout without attaching it, fills the name from the app_name string, and
 * fills the version line with "Version " plus the versionName of this app's own package. A
 * NameNotFoundException is only printed, so the version view keeps the text from its layout.
 */
package co.raldalin.app;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Support tab: the app's name and version.
 */
public class AboutFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_about, container, false);
        ((TextView) rootView.findViewById(R.id.about_name)).setText(getString(R.string.app_name));
        try {
            ((TextView) rootView.findViewById(R.id.about_version)).setText("Version " + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return rootView;
    }
}
