/*
 * Feeds customer events into a list that mixes customer rows with a load-more row, and also
 * divider entries under the new-design flag. getItemViewType picks the row kind, and getView
 * inflates the matching layout once per recycled row and then fills it. Customer rows get an id,
 * email, date and a Gravatar avatar, which Picasso loads and the shared RoundTransformation cuts
 * to a circle. Load-more rows switch between a label and a progress bar. Every row then gets an
 * alternating background based on its position.
 */
package co.obvolio.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.obvolio.R;
import co.obvolio.model.stripe.CustomerEvent;
import co.obvolio.utils.PreferenceUtils;
import co.obvolio.utils.UIUtils;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import fr.tkeunebr.gravatar.Gravatar;

import java.util.List;

public class CustomersAdapter extends BaseAdapter {
	
	/**
	 * One holder class serves both layouts. Customer rows set only avatar, customerId, date and
	 * email, and load-more rows set only more and bar, so the other fields stay null.
	 */
	static class ViewHolder
	{
		ImageView avatar;
		TextView customerId;
		TextView customerDividerDate;
		TextView customerDividerCount;
		TextView date;
		TextView email;
		TextView more;
		ProgressBar bar;
	}
	
	Transformation transformation = new RoundTransformation();
	
	private static String TAG = "CustomersAdapter"; 
	
	private LayoutInflater mInflater;
	private List<CustomerEvent> mList;
	private Context mContext;
	
	public CustomersAdapter(Context context, List<CustomerEvent> list) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mList = list;
	}
	
	/**
	 * Type numbers depend on the design flag: with it, load-more is 2 and dividers are 1; without
	 * it, load-more is 1. getView inflates the load-more layout for every type other than 0.
	 */
	@Override
    public int getItemViewType(int position) {
        int type;

        if(PreferenceUtils.NEW_DESIGN) {
	        if(mList.get(position).isLoadMore()) {
	        	type = 2;
	        } else if (mList.get(position).isDivider()) {
	        	type = 1;
	        } else {
	        	type = 0;
	        }
        } else {
            if(mList.get(position).isLoadMore()) {
            	type = 1;
            } else {
            	type = 0;
            }
        }
        
        return type;
    }
	
    @Override
    public int getViewTypeCount() {
        // Fixed at 3 so it covers type 2, the highest type used under the new design. The list
        // only hands back a recycled row for a position of the same type.
        return 3;
    }
	
	@Override
    public int getCount()
    {
		if(mList != null) {
			return mList.size();
		} else {
			return 0;
		}
    }
	
	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when entries are inserted or removed.
		return position;
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        int type = getItemViewType(position);
        
        CustomerEvent customer = (CustomerEvent)getItem(position);
        
        if (convertView == null) {            
        	holder = new ViewHolder();
        	if(type == 0) {
        		convertView = mInflater.inflate(R.layout.list_item_customer, null);
	        	holder.avatar = (ImageView) convertView.findViewById(R.id.imgCustomer);
	        	holder.customerId = (TextView) convertView.findViewById(R.id.txtCustomerId);
	        	holder.date = (TextView) convertView.findViewById(R.id.txtCustomerDatetime);
	        	holder.email = (TextView) convertView.findViewById(R.id.txtCustomerEmail);
	        	convertView.setTag(holder);
        	}
        	else {
        		convertView = mInflater.inflate(R.layout.list_item_customer_more, null);
	        	holder.more = (TextView) convertView.findViewById(R.id.txtCustomerLoadMore);
	        	holder.bar = (ProgressBar) convertView.findViewById(R.id.pbCustomersHeaderProgress);
	        	convertView.setTag(holder);
        	}
        }
        else {
            // Because recycling matches types, the holder in the tag has exactly the fields this
            // type needs.
            holder = (ViewHolder) convertView.getTag();
        }
        
        if(type == 0) {
	        holder.customerId.setText(customer.getCustomerId());
	        holder.email.setText(customer.getEmail());
	        holder.date.setText(customer.getDayMonthYear());
	        
	        String url = null;
	        
	        // If building the Gravatar URL throws NullPointerException, a fixed fallback address
	        // is used instead. force404 makes Gravatar answer unknown addresses with an error, so
	        // Picasso shows the error drawable.
	        try {
	        	url = Gravatar.init()
	            .with(customer.getEmail())
	            .force404()
	            .size(2048).build();
	        } catch (NullPointerException e) {
	        	url = Gravatar.init()
	            .with("test@gmail.com")
	            .force404()
	            .size(2048).build();
	        }
	        
	        // A 2048-pixel image is requested and then reduced to 100 by 100 by the
	        // transformation. The same drawable serves as both placeholder and error image.
	        Picasso.with(mContext)
	        .load(url)
	        .placeholder(R.drawable.ic_action_bar)
	        .error(R.drawable.ic_action_bar)
	        .transform(transformation)
	        .into(holder.avatar);
        } 
        else {
        	// A load-more row shows its label while idle and only the progress bar while the next
        	// page loads.
        	if(!customer.isProgress()) {
        		Log.d("Customer Adapter", "in progress");
        		holder.bar.setVisibility(View.GONE);
        		holder.more.setVisibility(View.VISIBLE);
        		holder.more.setText(R.string.txt_load_more);
        	} else {
        		holder.bar.setVisibility(View.VISIBLE);
        		holder.more.setVisibility(View.GONE);
        	}
        }
        
        // Even positions get the even-row background, so neighbouring rows alternate.
        if(position % 2 == 0) {
        	UIUtils.updateBackgroundResourceWithRetainedPadding(convertView, R.drawable.selectable_background_control_even);
        } else {
        	UIUtils.updateBackgroundResourceWithRetainedPadding(convertView, R.drawable.selectable_background_control);
        }
        
        return convertView;
    }
	
	/**
	 * Uses the singular string only for exactly 1. Zero and every other count use the plural, so 3
	 * gives 3 followed by the plural string.
	 */
	private String getCount(int count) {
		String text;
		if(count == 1) {
			text = count + " " + mContext.getResources().getString(R.string.txt_divider_customer);
		} else {
			text = count + " " + mContext.getResources().getString(R.string.txt_divider_customers);
		}		
		return text;
	}
	
	
	/**
	 * Crops the centre square, scales it to 100x100 and clips it to a circle. The key must stay unique to this
	 * output so Picasso's cache does not mix it with other transforms.
	 */
	private class RoundTransformation implements Transformation {
	    @Override
	    public Bitmap transform(Bitmap source) {
	        // The output is always 100 by 100, whatever the source size.
	        int targetWidth = 100;
	        int targetHeight = 100;
	        Bitmap target = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
	        Canvas canvas = new Canvas(target);
	        Path path = new Path();
	        // Clips the canvas to a circle centred at 49.5, 49.5 with radius 50, so everything
	        // drawn afterwards lands inside that disc.
	        path.addCircle(((float)targetWidth - 1) / 2, ((float)targetHeight - 1) / 2, (Math.min(((float)targetWidth), ((float)targetHeight)) / 2), Path.Direction.CCW);
	        canvas.clipPath(path);
	        Bitmap sourceBitmap = source;
	        // Takes the largest centred square. A 300 by 200 source gives size 200, left 50 and
	        // top 0, so the crop 50,0 to 250,200 is scaled into the 100 by 100 target.
	        int size = Math.min(sourceBitmap.getWidth(), sourceBitmap.getHeight());
	        int left = (sourceBitmap.getWidth() - size) / 2;
	        int top = (sourceBitmap.getHeight() - size) / 2;
	        canvas.drawBitmap(sourceBitmap, new Rect(left, top, left + size, top + size),
	            new Rect(0, 0, targetWidth, targetHeight), null);
	        // Picasso requires the source to be recycled when a transformation returns a new
	        // bitmap.
	        source.recycle();
	        return target;
	    }

	    @Override
	    public String key() {
	        return "round()";
	    }
	}
}
