/*
 * Shows the revenue screen as a swipeable pager with a dot indicator, opening on a page index
 * stored in preferences. Views are looked up in onCreateView and wired together in onViewCreated,
 * which the fragment lifecycle calls in that order. onResume marks the matching drawer entry and
 * sets a centered action bar title.
 */
package co.obvolio.reskin.ui.revenue;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.obvolio.R;
import co.obvolio.ui.MainActivity;
import co.obvolio.ui.views.DashboardCirclePageIndicator;
import co.obvolio.utils.PreferenceUtils;
import co.obvolio.utils.UIUtils;

public class RevenueFragment extends Fragment {

    private View mRootView;
    private ViewPager mViewPager;

    private MainActivity mActivity;
    private DashboardCirclePageIndicator pageIndicator;
    private RevenuePagerAdapter revenuePagerAdapter;
    private LayoutInflater mInflater;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        mRootView = mInflater.inflate(R.layout.fragment_revenue, container, false);
        mViewPager = (ViewPager)  mRootView.findViewById(R.id.viewPager);
        mActivity = (MainActivity)getActivity();
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The child fragment manager ties the pager's page fragments to this fragment rather than
        // to the activity.
        revenuePagerAdapter = new RevenuePagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(revenuePagerAdapter);
        pageIndicator = (DashboardCirclePageIndicator)mRootView.findViewById(R.id.indicator);
        pageIndicator.setViewPager(mViewPager);
        // The preference key pref_default_revenue_page picks the opening page, applied after the
        // indicator is attached to the pager.
        mViewPager.setCurrentItem(PreferenceUtils.getInstance(mActivity).getInt("pref_default_revenue_page"));
    }

    @Override
    public void onResume() {
        // The following calls pass 1, the id MenuBuilder gives the revenue entry, as both the
        // selected menu and the current position.
        super.onResume();
        ((MainActivity)getActivity()).selectMenu(1);
        ((MainActivity)getActivity()).setCurrentPosition(1);

        AppCompatActivity activity = (AppCompatActivity)getActivity();
        UIUtils.setActionBarTitleCentered(activity, activity.getSupportActionBar(), getResources().getString(R.string.title_revenue_card), false, true);

    }

}
