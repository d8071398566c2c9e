/*
 * Supplies the dashboard pager's fragments: three pages when the active account is PayPal and four
 * otherwise, with the count fixed when the adapter is built.
 */
package co.obvolio.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;

import co.obvolio.model.sugar.ApplicationAccount;
import co.obvolio.services.AccountsService;
import co.obvolio.ui.fragment.dashboard.BalanceGraphFragment;
import co.obvolio.ui.fragment.dashboard.DailyRevenueFragment;
import co.obvolio.ui.fragment.dashboard.WeeklyStatsFragment;
import co.obvolio.utils.AppLog;

import java.util.List;

public class DashboardPagerAdapter extends FragmentPagerAdapter {

    private int TOTAL;
	
	private List<ApplicationAccount> accounts;
	
	public DashboardPagerAdapter(FragmentManager fm) {
        super(fm);
        
        if(AccountsService.activeAccountIsPaypal()) {
        	TOTAL = 3;
        } else {
        	TOTAL = 4;
        }
        
        accounts = AccountsService.getAccounts();
    }

    @Override
    public int getCount() {
        return TOTAL;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        // Pages are kept alive
    }
    
    @Override
    public int getItemPosition(Object object)
    {
        // POSITION_NONE makes the pager treat every page as removed on notifyDataSetChanged and
        // ask for it again.
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int item) {
    	AppLog.v("DashboardPagerAdapter", "getItem", "item: " + item);

    	// Pages 0 and 1 both get a daily revenue fragment, and page 2 gets weekly stats unless the
    	// account is PayPal. Any other page gets a balance graph built with item minus TOTAL, so
    	// page 3 of 4, or page 2 of 3, passes -1.
    	return (item == 0) ? DailyRevenueFragment.newInstance()
            : (item == 1) ? DailyRevenueFragment.newInstance()
    		: (item == 2 && !AccountsService.activeAccountIsPaypal()) ? WeeklyStatsFragment.newInstance()
            : BalanceGraphFragment.newInstance(item - TOTAL);
    }
	
}
