/*
 * Runs an eight-page swipeable introduction screen, with a title and a row of page dots above the
 * pager that follow the selected page. onCreate connects a ViewPager to an adapter that builds one
 * fragment per position. The page fragments colour their text in two alternating colours, bind
 * switches and a checkbox to the default shared preferences, and jump between pages through a
 * static reference to the pager. Page seven writes the terms-acceptance flag, and page eight
 * listens for that key to enable its exit button. onStart requests a set of runtime permissions,
 * and each refusal opens a dialog that closes the app, opens app settings or recreates the screen.
 */
package com.norvolia.android.beretta.gunpod2;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.norvolia.android.beretta.gunpod2.components.Switch;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;
import timber.log.Timber;

public class HelpActivity extends AppCompatActivity {
    private PagerAdapter pagerAdapter;
    /**
     * Static so that the static nested fragment classes can move the pager: page five jumps to
     * position 5 and page eight to position 6. It is assigned in onCreate and cleared in onDestroy
     * only while it still points at this activity's pager.
     */
    private static ViewPager pager;

    /**
     * First page: inflates its layout and adds no behaviour. It is also the adapter's fallback for
     * any position that has no case of its own.
     */
    public static class Page1Fragment extends Fragment {
        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            // attachToRoot is false because the pager adds the returned view to the container
            // itself.
            return inflater.inflate(R.layout.help_page1, container, false);
        }
    }

    public static class Page2Fragment extends Fragment {
        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            return inflater.inflate(R.layout.help_page2, container, false);
        }
    }

    /**
     * Third page: builds one styled text from nine string resources and puts it into a TextView
     * found through the activity's view tree.
     */
    public static class Page3Fragment extends Fragment {
        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            return inflater.inflate(R.layout.help_page3, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            // Odd-numbered phrases get the first colour and even-numbered phrases the second. The
            // same pair of colours is used on pages four, five and six.
            final int primary = getResources().getColor(R.color.intro_color1);
            final int secondary = getResources().getColor(R.color.intro_color2);

            String phrase1 = getResources().getString(R.string.help_page_3_1);
            String phrase2 = getResources().getString(R.string.help_page_3_2);
            String phrase3 = getResources().getString(R.string.help_page_3_3);
            String phrase4 = getResources().getString(R.string.help_page_3_4);
            String phrase5 = getResources().getString(R.string.help_page_3_5);
            String phrase6 = getResources().getString(R.string.help_page_3_6);
            String phrase7 = getResources().getString(R.string.help_page_3_7);
            String phrase8 = getResources().getString(R.string.help_page_3_8);
            String phrase9 = getResources().getString(R.string.help_page_3_9);
            Spannable s1 = new SpannableString(phrase1);
            Spannable s2 = new SpannableString(phrase2);
            Spannable s3 = new SpannableString(phrase3);
            Spannable s4 = new SpannableString(phrase4);
            Spannable s5 = new SpannableString(phrase5);
            Spannable s6 = new SpannableString(phrase6);
            Spannable s7 = new SpannableString(phrase7);
            Spannable s8 = new SpannableString(phrase8);
            Spannable s9 = new SpannableString(phrase9);

            // Each span runs from 0 to the phrase length, so it covers the whole piece.
            // EXCLUSIVE_EXCLUSIVE keeps the colour from spreading to text inserted at either edge.
            s1.setSpan(new ForegroundColorSpan(primary), 0, s1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            s2.setSpan(new ForegroundColorSpan(secondary), 0, s2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            s3.setSpan(new ForegroundColorSpan(primary), 0, s3.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            s4.setSpan(new ForegroundColorSpan(secondary), 0, s4.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            s5.setSpan(new ForegroundColorSpan(primary), 0, s5.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            s6.setSpan(new ForegroundColorSpan(secondary), 0, s6.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            s7.setSpan(new ForegroundColorSpan(primary), 0, s7.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            s8.setSpan(new ForegroundColorSpan(secondary), 0, s8.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // TextUtils.concat keeps the spans of each piece, so the nine coloured parts become
            // one styled sequence when they are set on textViewPage3.
            s9.setSpan(new ForegroundColorSpan(primary), 0, s9.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            ((TextView)getActivity().findViewById(R.id.textViewPage3)).setText(TextUtils.concat(s1, s2, s3, s4, s5, s6, s7, s8, s9));
        }
    }

    /**
     * Fourth page: the same alternating colouring over five phrases, followed by a switch bound to
     * the synchronization preference.
     */
    public static class Page4Fragment extends Fragment {
        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            return inflater.inflate(R.layout.help_page4, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            final int primary = getResources().getColor(R.color.intro_color1);
            final int secondary = getResources().getColor(R.color.intro_color2);

            String phrase1 = getResources().getString(R.string.help_page_4_1);
            String phrase2 = getResources().getString(R.string.help_page_4_2);
            String phrase3 = getResources().getString(R.string.help_page_4_3);
            String phrase4 = getResources().getString(R.string.help_page_4_4);
            String phrase5 = getResources().getString(R.string.help_page_4_5);

            Spannable s1 = new SpannableString(phrase1);
            Spannable s2 = new SpannableString(phrase2);
            Spannable s3 = new SpannableString(phrase3);
            Spannable s4 = new SpannableString(phrase4);
            Spannable s5 = new SpannableString(phrase5);

            s1.setSpan(new ForegroundColorSpan(primary), 0, s1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            s2.setSpan(new ForegroundColorSpan(secondary), 0, s2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            s3.setSpan(new ForegroundColorSpan(primary), 0, s3.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            s4.setSpan(new ForegroundColorSpan(secondary), 0, s4.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            s5.setSpan(new ForegroundColorSpan(primary), 0, s5.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            ((TextView)getActivity().findViewById(R.id.textViewPage4)).setText(TextUtils.concat(s1, s2, s3, s4, s5));

            // Found through the activity's view tree, not the fragment's own view, and cast to the
            // project's Switch component.
            final Switch s = (Switch)getActivity().findViewById(R.id.switchSynchronization);
            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Defaults to true when the key has never been written, so synchronization counts as
            // enabled until the user turns it off. The saved value is applied before the listener
            // is attached, so restoring it does not write back.
            s.setChecked(sp.getBoolean("enable.synchronization", true));
            s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // commit writes synchronously, so every toggle is persisted at once. The write
                    // also reaches Page8Fragment's preference listener, which ignores this key.
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("enable.synchronization", isChecked).commit();
                }
            });
        }
    }

    /**
     * Fifth page: two coloured phrases plus two buttons, one that advances the pager and one that
     * opens shotgun registration.
     */
    public static class Page5Fragment extends Fragment {
        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            return inflater.inflate(R.layout.help_page5, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            final int primary = getResources().getColor(R.color.intro_color1);
            final int secondary = getResources().getColor(R.color.intro_color2);

            String phrase1 = getResources().getString(R.string.help_page_5_1);
            String phrase2 = getResources().getString(R.string.help_page_5_2);

            Spannable s1 = new SpannableString(phrase1);
            Spannable s2 = new SpannableString(phrase2);

            s1.setSpan(new ForegroundColorSpan(primary), 0, s1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            s2.setSpan(new ForegroundColorSpan(secondary), 0, s2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            ((TextView)getActivity().findViewById(R.id.textViewPage5)).setText(TextUtils.concat(s1, s2));

            getActivity().findViewById(R.id.buttonSkip).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This fragment sits at position 4, so position 5 is the next page
                    // (Page6Fragment). Skip moves forward one page through the static pager set in
                    // onCreate.
                    pager.setCurrentItem(5);
                }
            });

            getActivity().findViewById(R.id.buttonShotguns).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Started from the fragment with request code 0, so any result is routed to
                    // this fragment, not to the activity.
                    startActivityForResult(new Intent(getActivity(), RegisterShotgunActivity.class), 0);
                }
            });
        }
    }

    /**
     * Sixth page: two coloured phrases and a toggle bound to the data-processing preference.
     */
    public static class Page6Fragment extends Fragment {
        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            return inflater.inflate(R.layout.help_page6, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            final int primary = getResources().getColor(R.color.intro_color1);
            final int secondary = getResources().getColor(R.color.intro_color2);

            String phrase1 = getResources().getString(R.string.help_page_6_1);
            String phrase2 = getResources().getString(R.string.help_page_6_2);

            Spannable s1 = new SpannableString(phrase1);
            Spannable s2 = new SpannableString(phrase2);

            s1.setSpan(new ForegroundColorSpan(primary), 0, s1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            s2.setSpan(new ForegroundColorSpan(secondary), 0, s2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            ((TextView)getActivity().findViewById(R.id.textViewPage6)).setText(TextUtils.concat(s1, s2));

            // Unlike page four, this control is looked up in the fragment's own view and used only
            // as a CompoundButton.
            final CompoundButton c = (CompoundButton)view.findViewById(R.id.switchDataProcessing);
            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Defaults to true when the key is absent. The value is set before the listener
            // exists, so initialising the control does not trigger a write.
            c.setChecked(sp.getBoolean("enable.dataprocessing", true));
            c.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("enable.dataprocessing", isChecked).commit();
                }
            });
        }
    }

    /**
     * Seventh page: a checkbox for accepting the terms and a button that opens them.
     */
    public static class Page7Fragment extends Fragment {
        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            return inflater.inflate(R.layout.help_page7, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            final CheckBox cb = ((CheckBox)view.findViewById(R.id.checkBoxAccept));
            // Defaults to false, so the terms count as not accepted until the box is ticked. As on
            // the other pages, the state is restored before the listener is attached.
            cb.setChecked(sp.getBoolean("tos.accepted", false));

            view.findViewById(R.id.buttonReadTOS).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shows the terms in a separate activity. The checkbox is not changed by
                    // reading them.
                    startActivity(new Intent(getActivity(), TermsOfServiceActivity.class));
                }
            });

            ((CheckBox)view.findViewById(R.id.checkBoxAccept)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Writing tos.accepted notifies Page8Fragment's registered listener, which
                    // enables or disables the exit button without a swipe.
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("tos.accepted", isChecked).commit();
                }
            });
        }
    }

    /**
     * Last page: an exit button gated on terms acceptance, two web links, and a button that
     * returns the user to the acceptance page.
     */
    public static class Page8Fragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            return inflater.inflate(R.layout.help_page8, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Registering here lets this page react to tos.accepted changes made on page seven
            // while both pages are alive in the pager.
            sp.registerOnSharedPreferenceChangeListener(this);
            // Three states are derived from the one flag. Example: false gives a disabled exit
            // button at alpha 0.2 and a visible shouldAccept button. True gives an enabled, fully
            // opaque exit button and hides shouldAccept, keeping its space.
            getView().findViewById(R.id.buttonExit).setEnabled(sp.getBoolean("tos.accepted", false));
            getView().findViewById(R.id.buttonExit).setAlpha((sp.getBoolean("tos.accepted", false)) ? 1f : 0.2f);
            getView().findViewById(R.id.buttonShouldAccept).setVisibility((sp.getBoolean("tos.accepted", false)) ? View.INVISIBLE : View.VISIBLE);

            view.findViewById(R.id.buttonExit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finishes only this activity, returning to whatever started it.
                    getActivity().finish();
                }
            });

            view.findViewById(R.id.buttonBeretta).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_VIEW with an http URI lets any installed app that handles web links
                    // open the page.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.gunmaker.example")));
                }
            });

            view.findViewById(R.id.buttonEStore).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://estore.gunmaker.example")));
                }
            });

            view.findViewById(R.id.buttonShouldAccept).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Position 6 holds Page7Fragment with the acceptance checkbox, so this sends
                    // the user back to accept.
                    pager.setCurrentItem(6);
                }
            });
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // The synchronization and data-processing keys written on pages four and six also
            // arrive here. Only the acceptance key is acted on.
            if ("tos.accepted".equals(key)) {
                final View v = getView();
                // getView is null once the pager has destroyed this page's view while the fragment
                // stays registered. The update is then skipped, and onViewCreated reads the flag
                // again when the view is rebuilt.
                if (v != null) {
                    v.findViewById(R.id.buttonExit).setEnabled(sharedPreferences.getBoolean(key, false));
                    v.findViewById(R.id.buttonExit).setAlpha((sharedPreferences.getBoolean(key, false)) ? 1f : 0.2f);
                    v.findViewById(R.id.buttonShouldAccept).setVisibility((sharedPreferences.getBoolean(key, false)) ? View.INVISIBLE : View.VISIBLE);
                }
            }
        }
    }

    /**
     * FragmentStatePagerAdapter creates pages on demand and can destroy off-screen fragments,
     * keeping only their saved state. onViewCreated therefore runs again each time a page comes
     * back.
     */
    private class HelpPagerAdapter extends FragmentStatePagerAdapter {
        public HelpPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position n returns the fragment for page n+1. Position 0, and any value outside 1 to
            // 7, falls through to Page1Fragment.
            switch (position) {
                case 1:
                    return new Page2Fragment();
                case 2:
                    return new Page3Fragment();
                case 3:
                    return new Page4Fragment();
                case 4:
                    return new Page5Fragment();
                case 5:
                    return new Page6Fragment();
                case 6:
                    return new Page7Fragment();
                case 7:
                    return new Page8Fragment();
            }
            return new Page1Fragment();
        }

        @Override
        public int getCount() {
            // Must stay equal to the number of cases above, the eight titles in onPageSelected and
            // the eight indicator images.
            return 8;
        }
    }

    @Override
    protected void onDestroy() {
        // the static pager lets go of this screen, unless another help screen holds it now
        if (pager == findViewById(R.id.pager)) {
            pager = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        // The action bar is hidden; the layout's own textViewHelpTitle shows the page title
        // instead.
        getSupportActionBar().hide();

        // Assigning the static field here means it always refers to the pager of the most recently
        // created help screen.
        pager = (ViewPager)findViewById(R.id.pager);
        pagerAdapter = new HelpPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        // Only onPageSelected does any work; scrolling and scroll-state changes are ignored.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) {
                // Positions 0 to 7 map to the titles of pages 1 to 8. Any other position leaves
                // the title unchanged, but the indicators are still updated.
                switch (position) {
                    case 0: ((TextView)findViewById(R.id.textViewHelpTitle)).setText(R.string.help_page_1_title); break;
                    case 1: ((TextView)findViewById(R.id.textViewHelpTitle)).setText(R.string.help_page_2_title); break;
                    case 2: ((TextView)findViewById(R.id.textViewHelpTitle)).setText(R.string.help_page_3_title); break;
                    case 3: ((TextView)findViewById(R.id.textViewHelpTitle)).setText(R.string.help_page_4_title); break;
                    case 4: ((TextView)findViewById(R.id.textViewHelpTitle)).setText(R.string.help_page_5_title); break;
                    case 5: ((TextView)findViewById(R.id.textViewHelpTitle)).setText(R.string.help_page_6_title); break;
                    case 6: ((TextView)findViewById(R.id.textViewHelpTitle)).setText(R.string.help_page_7_title); break;
                    case 7: ((TextView)findViewById(R.id.textViewHelpTitle)).setText(R.string.help_page_8_title); break;
                }
                updatePageIndicators(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, so permissions are checked again each time the screen returns to
        // the foreground, for example after the user comes back from the settings page opened by
        // the dialog.
        checkPermissions();
    }

    /**
     * Builds a new array on each call. The same list is used both for the check and for the
     * request.
     */
    private String[] requiredPermissions() {
        return new String[] {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
    }

    private void checkPermissions() {
        // A request is made only when MediaUtils.hasPermissions returns false for the listed set.
        if (!MediaUtils.hasPermissions(this, requiredPermissions())) {
            RxPermissions rxPermissions = new RxPermissions(this);
            // requestEach emits one Permission result per requested name, so the consumer runs
            // once for each permission. With two refusals, for example, two dialogs are shown.
            rxPermissions.requestEach(requiredPermissions())
                    .subscribe(new Consumer<Permission>() {
                        @Override
                        public void accept(Permission permission) throws Exception {
                            // Only a negative result opens the dialog. The flag passed on is the
                            // inverse of permission.shouldShowRequestPermissionRationale and
                            // selects which negative button is offered.
                            if (!permission.granted) {
                                Boolean shouldStartSettings = !permission.shouldShowRequestPermissionRationale;
                                showPermissionDeniedDialog(shouldStartSettings);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            // Errors from the request stream are only logged. No dialog is shown
                            // and the screen stays open.
                            Timber.e(throwable);
                        }
                    });
        }
    }

    /**
     * Shared by every refused permission. The flag decides whether the negative button opens
     * system settings or recreates the screen.
     */
    private void showPermissionDeniedDialog(Boolean shouldOpenSettings) {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();

        final String msg = getResources().getString(R.string.the_application_will_close);

        final String yesBtnLabel = getResources().getString(R.string.yes);
        final String noBtnLabel = getResources().getString((shouldOpenSettings) ? R.string.go_to_settings : R.string.no);
        dialog.setTitle(R.string.warning);
        dialog.setMessage(msg);
        // Not cancelable, so Back or a touch outside cannot dismiss it, and the user must choose
        // one of the two buttons.
        dialog.setCancelable(false);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, yesBtnLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // finishAffinity finishes this activity and those below it in the task that share
                // its affinity, closing the app from the user's view.
                finishAffinity();
            }
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, noBtnLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (shouldOpenSettings) {
                    Intent intent = new Intent();
                    // Opens this app's details page in system settings, addressed by a package URI
                    // built from getPackageName().
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                } else {
                    // recreate rebuilds the activity, and its onStart then runs checkPermissions
                    // again, so the request repeats.
                    recreate();
                }
            }
        });
        dialog.show();
    }

    /**
     * Exactly one of the eight indicators gets the active drawable: the one whose zero-based index
     * equals position. For example, position 3 activates the fourth image. A position outside 0 to
     * 7 leaves all eight inactive.
     */
    private void updatePageIndicators(int position) {
        ((ImageView)findViewById(R.id.imageViewPage1)).setImageResource((position == 0) ? R.drawable.ic_page_indicator_active : R.drawable.ic_page_indicator);
        ((ImageView)findViewById(R.id.imageViewPage2)).setImageResource((position == 1) ? R.drawable.ic_page_indicator_active : R.drawable.ic_page_indicator);
        ((ImageView)findViewById(R.id.imageViewPage3)).setImageResource((position == 2) ? R.drawable.ic_page_indicator_active : R.drawable.ic_page_indicator);
        ((ImageView)findViewById(R.id.imageViewPage4)).setImageResource((position == 3) ? R.drawable.ic_page_indicator_active : R.drawable.ic_page_indicator);
        ((ImageView)findViewById(R.id.imageViewPage5)).setImageResource((position == 4) ? R.drawable.ic_page_indicator_active : R.drawable.ic_page_indicator);
        ((ImageView)findViewById(R.id.imageViewPage6)).setImageResource((position == 5) ? R.drawable.ic_page_indicator_active : R.drawable.ic_page_indicator);
        ((ImageView)findViewById(R.id.imageViewPage7)).setImageResource((position == 6) ? R.drawable.ic_page_indicator_active : R.drawable.ic_page_indicator);
        ((ImageView)findViewById(R.id.imageViewPage8)).setImageResource((position == 7) ? R.drawable.ic_page_indicator_active : R.drawable.ic_page_indicator);
    }
}
