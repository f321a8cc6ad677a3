/*
 * Runs before any activity. It gives the ImageLoader singleton a default configuration before
 * first use and initialises the Facebook SDK with the application context, which outlives every
 * activity.
 */
package co.raldalin.app;

import android.app.Application;

import com.facebook.FacebookSdk;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Initialises, once per process, the libraries the screens use without initialising them.
 */
public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        FacebookSdk.sdkInitialize(getApplicationContext());
    }
}
