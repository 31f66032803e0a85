/*
 * Shows a three-page swipeable introduction and then closes itself. A ViewPager shows one
 * PlaceHolderFragment per indicator image. Its page-change listener keeps the shared page field,
 * the indicator images, the next/finish button swap and the background image matched to the
 * visible page. Next advances page. Skip and finish store the current app version under
 * prefs_app_version and finish the activity. onResume finishes at once when that stored version
 * matches the running version, so the screens stay hidden until the app version changes.
 */
package com.novell.iprint.android.ui.page.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.novell.iprint.android.R;
import com.novell.iprint.android.application.IPrintContext;
import com.novell.iprint.android.helpers.Utils;
import com.novell.iprint.android.log.IPrintLogger;

public class OnBoardingActivity extends AppCompatActivity implements
        View.OnClickListener {

    private static final String LOG_TAG = OnBoardingActivity.class.getName();

    /**
     * Zero-based index of the visible page. It is written by the page-change listener and by the
     * next button, and starts at 0 so the first screen and first indicator are shown.
     */
    int page = 0;

    private CoordinatorLayout layout;

    /**
     * One image per page. Its length (3) also sets the adapter's page count and decides which page
     * counts as the last one.
     */
    private ImageView[] indicators;
    private ImageButton mNextBtn;
    private Button mFinishBtn;
    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_boarding);

        IPrintLogger.debug(LOG_TAG, "onCreate called");

        final SectionPagerAdapter adapter = new SectionPagerAdapter(getSupportFragmentManager());
        layout = findViewById(R.id.main_content);
        // This must be filled before setAdapter below, because SectionPagerAdapter.getCount reads
        // indicators.length when the adapter is attached.
        indicators = new ImageView[] {
                findViewById(R.id.intro_indicator_1),
                findViewById(R.id.intro_indicator_2),
                findViewById(R.id.intro_indicator_3)
        };
        mNextBtn = findViewById(R.id.intro_btn_next);
        Button skipBtn = findViewById(R.id.intro_btn_skip);
        mFinishBtn = findViewById(R.id.intro_btn_finish);
        // Lets the content lay out behind the system bars while keeping a stable layout size.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

        );
        mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(adapter);
        mViewPager.setCurrentItem(page);

        // The page-change listener is added only after the first page is set, so it does not run
        // for that page. Its background and indicator are therefore set here by hand.
        layout.setBackgroundResource(R.drawable.screen1_background);
        updateIndicators(page);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // do nothing as of now.
            }

            @Override
            public void onPageSelected(int position) {
                page = position;
                updateIndicators(page);

                // On the last page (index 2 of 3) the next button is swapped for finish. This also
                // keeps next from moving page past the last index.
                if (position == indicators.length - 1) {
                    mNextBtn.setVisibility(View.GONE);
                    mFinishBtn.setVisibility(View.VISIBLE);
                } else {
                    mNextBtn.setVisibility(View.VISIBLE);
                    mFinishBtn.setVisibility(View.GONE);
                }

                // Positions above 2 keep whatever background is already set.
                switch(position) {
                    case 0:
                        layout.setBackgroundResource(R.drawable.screen1_background);
                        break;
                    case 1:
                        layout.setBackgroundResource(R.drawable.screen2_background);
                        break;
                    case 2:
                        layout.setBackgroundResource(R.drawable.screen3_background);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // do nothing as of now.
            }
        });

        mNextBtn.setOnClickListener(this);
        skipBtn.setOnClickListener(this);
        mFinishBtn.setOnClickListener(this);
    }

    /**
     * Back is ignored, so the screens close only through skip, finish or the version check in
     * onResume.
     */
    @Override
    public void onBackPressed() {
        // do nothing.
    }

    /**
     * Marks only the indicator at position as selected. For example, position 1 gives unselected,
     * selected, unselected.
     */
    private void updateIndicators(int position) {
        for (int i = 0; i < indicators.length; i++) {
            indicators[i].setBackgroundResource(
                    i == position ? R.drawable.indicator_selected : R.drawable.indicator_unselected
            );
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When skip or finish has already saved a version equal to the running app's version, the
        // onboarding closes as soon as it resumes.
        String versionName = Utils.readSharedSetting(this, "prefs_app_version", "");
        if (versionName.equals(IPrintContext.getInstance().getAppVersion(this))) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.intro_btn_next:
                // Pre-increments page before moving. From page 0 it animates to 1, and
                // onPageSelected then sets page to 1 again and updates the buttons and background.
                mViewPager.setCurrentItem(++page, true);
                IPrintLogger.debug(LOG_TAG, "Pressed next to page " + page);
                break;

            // Skip has no break, so it falls through to the finish case. Both store the version
            // and close the activity.
            case R.id.intro_btn_skip:
                IPrintLogger.debug(LOG_TAG, "Pressed skip");
            case R.id.intro_btn_finish:
                IPrintLogger.debug(LOG_TAG, "Pressed finish");
                Utils.saveSharedSetting(this, "prefs_app_version",
                        IPrintContext.getInstance().getAppVersion(this));
                finish();
                break;
        }
    }

    /**
     * PlaceholderFragment is a fragment class containing a simple view.
     */
    public static class PlaceHolderFragment extends Fragment {

        private static final String ARG_SECTION_NUMBER = "section_number";

        private TextView title;

        private TextView description;

        public PlaceHolderFragment() {
        }

        /**
         * Section numbers are 1-based. Values 1 to 3 pick a layout and texts; any other number
         * gives a fragment with no view.
         */
        public static PlaceHolderFragment newInstance(int sectionNumber) {
            PlaceHolderFragment fragment = new PlaceHolderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            View rootView = null;
            // The section number is read from the arguments, so the fragment has to be built
            // through newInstance.
            int sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
            int layoutId = -1;

            switch (sectionNumber) {
                case 1:
                    layoutId = R.layout.fragment_on_boarding_1;
                    break;
                case 2:
                    layoutId = R.layout.fragment_on_boarding_2;
                    break;
                case 3:
                    layoutId = R.layout.fragment_on_boarding_3;
                    break;
            }

            // A section outside 1 to 3 leaves layoutId at -1, and the fragment returns no view.
            if (layoutId <= 0) {
                return null;
            }
            rootView = inflater.inflate(layoutId, container, false);
            // The title and description views are looked up before showScreen, because showScreen
            // writes into them.
            title = rootView.findViewById(R.id.titleView);
            description = rootView.findViewById(R.id.description);
            showScreen(sectionNumber);
            return rootView;
        }

        private void showScreen(int position) {
            int titleId, descId;
            titleId = descId = -1;

            switch (position) {
                case 1:
                    titleId = R.string.screen1_title;
                    descId = R.string.screen1_description;
                    break;
                case 2:
                    titleId = R.string.screen2_title;
                    descId = R.string.screen2_description;
                    break;
                case 3:
                    titleId = R.string.screen3_title;
                    descId = R.string.screen3_description;
                    break;
                default:
                    break;
            }

            // Positions outside 1 to 3 leave both texts as inflated.
            if (titleId <= 0) {
                return;
            }

            title.setText(titleId);
            description.setText(descId);
        }
    }

    /**
     * Non-static so that getCount can read the activity's indicators array.
     */
    class SectionPagerAdapter extends FragmentPagerAdapter {

        SectionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Maps zero-based pager positions to 1-based sections. For example, position 2 builds
         * section 3.
         */
        @Override
        public Fragment getItem(int position) {
            // Return a PlaceholderFragment (defined as a static inner class above).
            return PlaceHolderFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // One page per indicator.
            return indicators.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles exist only for positions 0 to 2; any other position returns null.
            switch (position) {
                case 0:
                    return "SECTION 1";
                case 1:
                    return "SECTION 2";
                case 2:
                    return "SECTION 3";
            }
            return null;
        }
    }
}
