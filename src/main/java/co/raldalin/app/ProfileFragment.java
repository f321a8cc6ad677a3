/*
 * Shows a profile screen whose values come from the default shared preferences, and lets the user
 * change date of birth, income, occupation and city. onCreateView inflates the layout, finds the
 * views and disables the gender buttons. onActivityCreated then schedules a delayed task that
 * fills the views from preferences, wires the listeners and adapters, and selects stored spinner
 * entries through getPosition. Pressing update passes each value to sendToServer, which writes it
 * under the same preference key it was loaded from and posts it to the profile-update URL when the
 * stored network flag is true. The delayed task relies on onCreateView having already assigned
 * every view field and sharedPreferences.
 */
package co.raldalin.app;

import co.raldalin.app.constants.WebUrls;

import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import co.raldalin.app.utils.AuthUtils;
import co.raldalin.app.utils.ToastUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;

public class ProfileFragment extends Fragment {

    /**
     * Assigned in onCreateView and used by the delayed task and click handlers, so they are
     * non-null only after onCreateView has run.
     */
    TextView nameTv, mobileTv, emailTv, dobEdt;
    View rootView;
    Spinner occupationSpinner, citySpinner, incomeSpinner;
    RadioButton male, female;
    private SimpleDateFormat dateFormatter;
    private SharedPreferences sharedPreferences;
    private Button updateBtn;
    /**
     * These labels are shown in the occupation spinner and are also the values matched against the
     * stored "occupation" text. A stored text that equals no entry selects index 0.
     */
    String occupations[] = {"Select One", "Student", "Employed", "Unemployed", "Homemaker", "Retired", "Self Employed"};
    /**
     * Index 0, "Nil", is both the first entry and the fallback when the stored "income" text
     * matches nothing.
     */
    String incomes[] = {"Nil", "Less than 3 Lac PA", "Less than 6 Lac PA", "More than 6 Lac PA"};

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // Everything below runs 500 ms after onActivityCreated, not at once, and not at all once the
        // screen is gone. Until then the fields are empty, the gender buttons stay disabled and the
        // update button has no listener.
        final Handler handler = new Handler();
        // The Handler is bound to the thread that calls onActivityCreated, which is the main
        // thread, so the runnable may touch views directly.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (getActivity() == null) return;

                // A missing key shows an empty string rather than failing.
                nameTv.setText(sharedPreferences.getString("username", ""));
                mobileTv.setText(sharedPreferences.getString("mobile", ""));
                emailTv.setText(sharedPreferences.getString("email", ""));
                dobEdt.setText(sharedPreferences.getString("dob", ""));

                updateBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each sendToServer call commits its value before the next one runs. An
                        // exception stops the remaining sends, but keys written earlier stay
                        // stored.
                        try {
                            sendToServer("dob", dobEdt.getText().toString());
                            sendToServer("income", incomeSpinner.getSelectedItem().toString());
                            sendToServer("occupation", occupationSpinner.getSelectedItem().toString());
                            // A city at position 0 is neither stored nor sent. Occupation and
                            // income are sent whatever entry is selected.
                            if (citySpinner.getSelectedItemPosition()!=0) {
                                sendToServer("city", citySpinner.getSelectedItem().toString());
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // With no stored gender, Male is pre-checked and both buttons are enabled so the
                // user can choose. A stored gender locks both buttons. It is matched
                // case-insensitively, and a value other than Male or Female leaves both unchecked.
                if (sharedPreferences.getString("gender", "").equals("")) {
                    male.setChecked(true);
                    male.setEnabled(true);
                    female.setEnabled(true);

                } else {
                    male.setChecked(sharedPreferences.getString("gender", "").equalsIgnoreCase("Male"));
                    female.setChecked(sharedPreferences.getString("gender", "").equalsIgnoreCase("Female"));
                    male.setEnabled(false);
                    female.setEnabled(false);
                }
                dobEdt.setOnClickListener(new View.OnClickListener() {
                    // These fields live as long as the listener, across taps. myCalendar is shared
                    // with datePickerListener, which overwrites it with the chosen date.
                    private DatePickerDialog datePicker;
                    private Calendar myCalendar = Calendar.getInstance();
                    private long minTimeInMilliseconds, maxTimeInMilliseconds;

                    @Override
                    public void onClick(View v) {

                        // The picker opens only while the field is empty. Once a date is loaded
                        // from preferences or chosen, taps do nothing.
                        if (dobEdt.getText().toString().equals("")) {
                            Date dateMin = new Date();
                            Date dateMax = new Date();
                            int minDate = dateMin.getDate();
                            int maxDate = dateMax.getDate();

                            // After clear, a Gregorian calendar reports its epoch fields, so the
                            // year, month and day read next are January 1, 1970. This is where the
                            // dialog first opens.
                            myCalendar.clear();

                            int year = myCalendar.get(Calendar.YEAR);
                            int month = myCalendar.get(Calendar.MONTH);
                            int day = myCalendar.get(Calendar.DAY_OF_MONTH);

                            int minYear = 1941;
                            int minMonth = Calendar.JANUARY;
                            int minDay = 1;

                            myCalendar.set(Calendar.YEAR, minYear);// min selectable date
                            myCalendar.set(Calendar.MONTH, minMonth);
                            myCalendar.set(Calendar.DAY_OF_MONTH, minDay);

                            // The minimum is local midnight at the start of the minimum day,
                            // because the calendar was cleared before its fields were set.
                            minTimeInMilliseconds = myCalendar.getTime().getTime();


                            myCalendar.clear();
                            // A fresh instance carries the current time of day, so the upper bound
                            // is that time on the last allowed day, not midnight.
                            myCalendar = Calendar.getInstance();

                            // If the current year is Y, the latest selectable day is December 31
                            // of Y minus 18, so anyone born in that year is allowed.
                            int maxYear = myCalendar.get(Calendar.YEAR) - 18; // max self selectable date
                            int maxMonth = Calendar.DECEMBER;
                            int maxDay = 31;

                            myCalendar.set(Calendar.YEAR, maxYear);
                            myCalendar.set(Calendar.MONTH, maxMonth);
                            myCalendar.set(Calendar.DAY_OF_MONTH, maxDay);

                            maxTimeInMilliseconds = myCalendar.getTime().getTime();

                            // datePickerListener is initialised when this listener object is
                            // constructed, so it is already non-null when the dialog is created.
                            datePicker = new DatePickerDialog(getActivity(), datePickerListener, year, month,
                                    day);

                            try {
                                // the dialog's DatePicker is private, so it is reached by reflection to set the range
                                Field datePickerField = datePicker.getClass().getDeclaredField("mDatePicker");
                                datePickerField.setAccessible(true);
                                DatePicker datePickerNew = (DatePicker) datePickerField.get(datePicker);
                                // If setting the range fails, control still reaches show, and the
                                // dialog appears without limits.
                                try {
                                    datePickerNew.setMinDate(minTimeInMilliseconds);
                                    datePickerNew.setMaxDate(maxTimeInMilliseconds);
                                    datePickerNew.setCalendarViewShown(false);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // show sits after the reflective lookup in the same try, so if the
                                // field lookup or access throws, the dialog is never shown.
                                datePicker.show();

                            } catch (NoSuchFieldException e) {
                                e.printStackTrace();
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                        }

                    }

                    private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
                        private String dayString, monthString, yearString;

                        // called when a date is set in the dialog
                        @Override
                        public void onDateSet(DatePicker view, int year, int month, int day) {
                            myCalendar.set(Calendar.YEAR, year);
                            myCalendar.set(Calendar.MONTH, month);
                            myCalendar.set(Calendar.DAY_OF_MONTH, day);


                            // The month is zero-based, so 0 maps to January and 11 to December.
                            switch (month) {
                                case 0:
                                    monthString = "January";
                                    break;
                                case 1:
                                    monthString = "February";
                                    break;
                                case 2:
                                    monthString = "March";
                                    break;
                                case 3:
                                    monthString = "April";
                                    break;
                                case 4:
                                    monthString = "May";
                                    break;
                                case 5:
                                    monthString = "June";
                                    break;
                                case 6:
                                    monthString = "July";
                                    break;
                                case 7:
                                    monthString = "August";
                                    break;
                                case 8:
                                    monthString = "September";
                                    break;
                                case 9:
                                    monthString = "October";
                                    break;
                                case 10:
                                    monthString = "November";
                                    break;
                                case 11:
                                    monthString = "December";
                                    break;

                            }

                            // With month 2 and day 5, the day pads to "05" and the field reads
                            // "March 05, " followed by the year. This formatted text is what
                            // update stores and sends under "dob".
                            if (day < 10) {
                                dayString = "0" + String.valueOf(day);
                            } else {
                                dayString = String.valueOf(day);
                            }
                            dobEdt.setText(monthString + " " + dayString + ", " + year);
                            yearString = String.valueOf(year);
                            // Clears any error indicator left on the field.
                            dobEdt.setError(null);
                        }

                    };

                });

                male.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    }
                });

                male.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    }
                });

                incomeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {


                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }

                });

                // The same resource array is used for the lookup when the selection is restored,
                // so positions line up.
                citySpinner.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.spinner_text_view, getResources().getStringArray(R.array.cities)));

                occupationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }

                });

                // The adapters must be set before the setSelection calls below, because a
                // selection index refers to the adapter's contents.
                occupationSpinner.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.spinner_text_view, occupations));

                incomeSpinner.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.spinner_text_view, incomes));

                // getPosition matches stored values exactly and case-sensitively. A value not
                // found selects position 0.
                citySpinner.setSelection(getPosition(sharedPreferences.getString("city", ""), getResources().getStringArray(R.array.cities)));
                occupationSpinner.setSelection(getPosition(sharedPreferences.getString("occupation", ""), occupations));
                incomeSpinner.setSelection(getPosition(sharedPreferences.getString("income", ""), incomes));

            }

        }, 500L);
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Scans linearly and returns the first index whose entry equals value. It returns 0 when
     * nothing matches, when the array is empty, or when value is null, since equals(null) is
     * false.
     */
    protected int getPosition(String value, String[] array) {
        for (int i = 0; i < array.length; i++) {
            if (array[i].equals(value))
                return i;
        }
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Created here so they exist before the delayed task from onActivityCreated reads them.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        dateFormatter = new SimpleDateFormat("dd-MM-yyyy", Locale.US);


        rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        nameTv = (TextView) rootView.findViewById(R.id.settings_uname);
        mobileTv = (TextView) rootView.findViewById(R.id.settings_mobileno);
        emailTv = (TextView) rootView.findViewById(R.id.settings_email);
        dobEdt = (TextView) rootView.findViewById(R.id.settings_dob);
        occupationSpinner = (Spinner) rootView.findViewById(R.id.settings_occ);
        citySpinner = (Spinner) rootView.findViewById(R.id.settings_city);
        incomeSpinner = (Spinner) rootView.findViewById(R.id.settings_inc);
        male = (RadioButton) rootView.findViewById(R.id.radio_male);
        female = (RadioButton) rootView.findViewById(R.id.radio_female);
        // The buttons stay disabled until the delayed task checks the stored gender.
        male.setEnabled(false);
        female.setEnabled(false);

        updateBtn = (Button) rootView.findViewById(R.id.update_btn);


        return rootView;
    }

    /**
     * Stores value locally under the key named by type, then posts the id, mobile, type and value
     * to the update URL. It does this only when the "network_state" preference is true; otherwise
     * it shows a no-internet toast.
     */
    public void sendToServer(String type, String value) {
        // commit writes synchronously, and it happens even when the network flag is false. The key
        // equals type, which is the key the delayed task reads back on the next load.
        sharedPreferences.edit().putString(type, value).commit();
        // A missing flag defaults to false, so nothing is posted. Each call shows its own toast,
        // so one update without network can show up to four.
        if (sharedPreferences.getBoolean("network_state", false)) {
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            // id and mobile come from preferences, with an empty string sent if they are absent.
            params.put("id", sharedPreferences.getString("id", ""));
            params.put("mobile", sharedPreferences.getString("mobile", ""));
            params.put("type", type);
            params.put("value", value);

            // Two AuthUtils instances are created: one supplies the client from
            // getAuthHeaderClient, the other the params from setExtraAuth. Neither response
            // callback changes stored values or the screen.
            new AuthUtils(getActivity()).getAuthHeaderClient(client).post(WebUrls.UPDATE_PROFILE, new AuthUtils(getActivity()).setExtraAuth(params), new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {


                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {


                }
            });
        } else {
            new ToastUtils(getActivity()).showNoInternetToast();
        }
    }
}
