/*
 * Shows a tutorial as a dialog of pages from the app settings' help tutorial configuration, in a
 * JazzyViewPager with a circle page indicator and Next and Exit buttons. When logged out, it stops
 * showing as a dialog and exits at once, returning the inflated view unset. When logged in, setup
 * runs in order: the pager first, then the buttons and the adapter, because the adapter step uses
 * both. After that the indicator is bound to the pager and the page listener and colours are
 * added. On the last page the Next button is hidden and Exit takes the main button colours.
 * Leaving the walkthrough notifies exitListener if one is set and dismisses the dialog.
 */
package com.cyretra.essenzaapp.views;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cyretra.essenzaapp.data.manager.DataManager;
import com.cyretra.essenzaapp.data.models.viewmodels.IWalkthroughDialogExitListener;
import com.cyretra.essenzaapp.data.models.viewmodels.WalkthroughPagerAdapter;
import com.cyretra.essenzaapp.util.ThemeColors;
import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.viewpagerindicator.CirclePageIndicator;

import org.sofe.mobileup.R;

import java.util.ArrayList;

public class WalkthroughDialogFragment extends BaseDialogFragment {

    private View rootView;
    JazzyViewPager viewPager;
    WalkthroughPagerAdapter pagerAdapter;
    CirclePageIndicator pageIndicator;
    /**
     * The listener is called only when it is not null.
     */
    IWalkthroughDialogExitListener exitListener;
    Button nextButton;
    Button exitButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_walkthrough_dialog, container, false);

        if (!DataManager.isLoggedIn()) {
            // Don't allow this
            setShowsDialog(false);
            exitWalkthrough();

            return rootView;
        }

        pageIndicator = (CirclePageIndicator)rootView.findViewById(R.id.circle_page_indicator);

        setupViewPager(rootView);
        // Must run before setupPagerAdapter, which shows or hides these buttons.
        setupButtons(rootView);
        setupPagerAdapter();

        // Binds the indicator only after the pager has its adapter, because the indicator takes
        // its page count from the pager's adapter.
        pageIndicator.setViewPager(viewPager);

        setupPageListener();
        applyColors();

        return rootView;
    }

    private void applyColors() {
        rootView.setBackgroundColor(ThemeColors.getWalkthroughBackgroundColor());
        pageIndicator.setFillColor(ThemeColors.getPageIndicatorFillColor());
        pageIndicator.setPageColor(ThemeColors.getPageIndicatorColor());
    }

    private void setupViewPager(View rootView) {
        viewPager = (JazzyViewPager)rootView.findViewById(R.id.walkthrough_pager);
        viewPager.setTransitionEffect(JazzyViewPager.TransitionEffect.Standard);
        // Keeps up to two pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(2);
    }

    private void setupPagerAdapter() {

        // Create the adapter from the tutorial configuration
        ArrayList<String> configuration = DataManager.getPayload().getAppSettings().getHelpTutorialConfiguration();

        // With a single page, the indicator and Next are hidden and Exit takes the main button
        // colours. Any other size, including zero, shows both buttons.
        if (configuration.size() == 1) {
            // Hide the page indicator
            pageIndicator.setVisibility(View.GONE);

            // Hide the next button
            hideNextButton();
        }
        else {
            showNavigationButtons();
        }

        pagerAdapter = new WalkthroughPagerAdapter(getChildFragmentManager(), configuration, viewPager);

        // Set the adapter
        viewPager.setAdapter(pagerAdapter);
    }

    private void setupButtons(View rootView) {
        nextButton = (Button)rootView.findViewById(R.id.walkthrough_next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Go forward to the next tutorial or exit if you're on the last one
                if (viewPager.getCurrentItem() == viewPager.getAdapter().getCount() - 1) {
                    exitWalkthrough();
                }
                else {
                    pageIndicator.setCurrentItem(viewPager.getCurrentItem() + 1);
                }
            }
        });

        exitButton = (Button)rootView.findViewById(R.id.walkthrough_exit_button);

        exitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                exitWalkthrough();
            }
        });
    }

    private void exitWalkthrough() {

        // Notify the activity
        if (exitListener != null) {
            exitListener.onExit();
        }

        // Exit the dialog fragment
        this.dismiss();
    }

    private void setupPageListener() {
        // Handle page selected
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

                // Selecting the last page hides Next and restyles Exit; going back to an earlier
                // page brings Next back.
                if (position == viewPager.getAdapter().getCount() - 1) {
                    hideNextButton();
                }
                else {
                    showNavigationButtons();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * When Next is visible, Exit uses the separate exit colours and Next takes the main button
     * colours.
     */
    private void showNavigationButtons() {
        nextButton.setVisibility(View.VISIBLE);

        exitButton.setBackgroundColor(ThemeColors.getExitButtonBackgroundColor());
        exitButton.setTextColor(ThemeColors.getExitButtonTextColor());

        nextButton.setBackgroundColor(ThemeColors.getButtonBackgroundColor());
        nextButton.setTextColor(ThemeColors.getButtonTextColor());
    }

    private void hideNextButton() {
        nextButton.setVisibility(View.GONE);

        exitButton.setBackgroundColor(ThemeColors.getButtonBackgroundColor());
        exitButton.setTextColor(ThemeColors.getButtonTextColor());
    }
}
