/*
 * Builds a tappable list of plan intervals from the plan_interval string-array resource and
 * reports the tapped row's index back to the host activity. onCreateView inflates one row per
 * array entry into the listCurrencies container and keeps the host as an IntervalActivity.
 * onActivityCreated then uses that stored host to set a centered action bar title.
 */
package co.obvolio.reskin.ui.views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.obvolio.R;
import co.obvolio.utils.UIUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class IntervalFragment extends Fragment {
	
	private static String TAG = IntervalFragment.class.getSimpleName();
    private View mRootView;	
    private LinearLayout currencyView;
	private ArrayList<String> mIntervalList;
	private IntervalActivity activity; 

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        mRootView = inflater.inflate(R.layout.fragment_currency, container, false);
        currencyView = (LinearLayout)mRootView.findViewById(R.id.listCurrencies);
        
        // Row order follows the resource array, so the index later passed to returnInterval is a
        // position in this array.
        mIntervalList = new ArrayList<String>(Arrays.asList(getActivity().getResources().getStringArray(R.array.plan_interval)));
        
        // The host must be an IntervalActivity or this cast throws ClassCastException; both the
        // click handlers and onActivityCreated depend on this reference.
        activity = (IntervalActivity) getActivity();
        
        for(int i = 0; i < mIntervalList.size(); i ++){
        	View view = inflater.inflate(R.layout.list_item_currency, null);
        	
        	TextView title = (TextView)view.findViewById(R.id.cur_text1);
        	View divider = (View)view.findViewById(R.id.divider);
        	title.setText(mIntervalList.get(i));
        	// Only the last row hides its divider, so there is no separator below the final entry.
        	if (i == mIntervalList.size() - 1)
        	divider.setVisibility(View.GONE);
        	// A final copy of the loop counter is needed so each anonymous listener captures its
        	// own row's index.
        	final int index = i;
        	view.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					IntervalFragment.this.activity.returnInterval(index);
				}
        		
        	});
        	currencyView.addView(view);
        }
        
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String title = getResources().getString(R.string.title_interval);
        // Relies on the activity field set in onCreateView, which the fragment lifecycle runs
        // before onActivityCreated.
        UIUtils.setActionBarTitleCentered(activity, activity.getSupportActionBar(), title, false, false);
    }
}
