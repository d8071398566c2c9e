/*
 * Feeds a four-page revenue pager, taking each page from a fragment class's newInstance.
 */
package co.obvolio.reskin.ui.revenue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;

import co.obvolio.model.sugar.ApplicationAccount;
import co.obvolio.services.AccountsService;
import co.obvolio.utils.AppLog;

import java.util.List;

public class RevenuePagerAdapter extends FragmentPagerAdapter {

    private List<ApplicationAccount> accounts;
    private int TOTAL = 4;

    public RevenuePagerAdapter(FragmentManager fm) {
        super(fm);

        accounts = AccountsService.getAccounts();
    }

    @Override
    public int getCount() {
        return TOTAL;
    }

    @Override
    public int getItemPosition(Object object) {
        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public Fragment getItem(int item) {

        AppLog.v("RevenuePagerAdapter", "getItem", "item: "+item);

        return (item == 0) ? RevenueFragment1.newInstance() :
                (item == 1) ? RevenueFragment2.newInstance() :
                (item == 2) ? RevenueFragment3.newInstance() : RevenueFragment4.newInstance();
    }

}
