/*
 * Iterates over the objects of a Stripe list endpoint page by page, fetching a further page only
 * when the caller reaches the end of what is already loaded. The model class passed in is searched
 * by reflection for its static all method. That method is called with the query params and, when a
 * key is given, the key as a second argument. Each page is appended to one local list that is
 * never cleared, and current walks that list. getCount reports Stripe's total_count rather than
 * the number of items loaded.
 */
package co.obvolio.model;

import co.obvolio.utils.AppLog;

import com.stripe.model.HasId;
import com.stripe.model.StripeCollection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StripeCursor<T extends HasId> implements Iterator<T>{
	
	private Map<String, Object> queryParams;
	private StripeCollection<T> mStripeCollection;
	private int current = 0;
	private T currentObject;
	private List<T> mLocalList = new ArrayList<T>();
	private String key;
	private boolean hasKey;
	private Class<T> localClass;

	/**
	 * Loads the first page immediately; any failure of that first query is wrapped in
	 * StripeCursorException.
	 */
	public StripeCursor(Map<String, Object> params, Class<T> pClazz) throws StripeCursorException{
		this.queryParams = params;
		this.localClass = pClazz;
		
		try {
			query();
		} catch (Exception e) {
            throw new StripeCursorException(e);
		}
	}
	
	/**
	 * Uses the two-argument all method, with key passed after the params.
	 */
	public StripeCursor(Map<String, Object> params, String key, Class<T> pClazz) throws StripeCursorException{
		this.key = key;
		this.hasKey = true;
		this.localClass = pClazz;
		this.queryParams = params;
		
		try {
			query();
		} catch (Exception e) {
            throw new StripeCursorException(e);
		}
	}

    public int getCount() {
		return mStripeCollection.getTotalCount();
    }

    public boolean endOfPage(){
        // True when every loaded item has been handed out and Stripe says more pages exist,
        // meaning the next hasNext call will fetch.
        return current == mLocalList.size() && mStripeCollection.getHasMore();
    }
	
	public boolean hasNext() {
		// Loads the next page when the loaded items are used up and Stripe reports more pages.
		if(!localHasNext() && Boolean.TRUE.equals(mStripeCollection.getHasMore()) && !mLocalList.isEmpty()){
			// Example: after a 10-item page, current is 10. The 10th item's id becomes
			// starting_after and the next page is appended, so the list holds 20 and current stays
			// 10, pointing at the first new item.
			queryParams.put("starting_after", mLocalList.get(mLocalList.size() - 1).getId());
			queryMore();
		}
		return localHasNext();
	}
	
	public boolean localHasNext(){
		return current < mLocalList.size();
	}

	public T next() {
		// Returns null without advancing once the loaded items run out; call hasNext first so that
		// more pages get fetched.
		T n = null;
		if(localHasNext()){
			currentObject = mLocalList.get(current);
			n = currentObject;
			current++;
		}
		
		return n;
	}

   	public void remove() {}
   	
   	private void queryMore() {
   		try {
			query();
		} catch (Exception e) {
			e.printStackTrace();
		}
   	}
   	
   	/**
   	 * Finds the static "all" list method of the Stripe model class by reflection
   	 * (with or without an API key) and loads the resulting page.
   	 */
   	@SuppressWarnings({ "unchecked", "unused" })
	private void query() throws InstantiationException,
		IllegalAccessException, IllegalArgumentException,
			InvocationTargetException {
   		
   		Method m = null;
   		for (Method mx : localClass.getDeclaredMethods()) {
   			if("all".equals(mx.getName())){
                // If there are several all overloads, the last one with a matching parameter count
                // wins; with no key, the one-argument version is chosen.
                if(!hasKey && mx.getParameterTypes().length == 1) m = mx;
                if(hasKey && mx.getParameterTypes().length == 2) m = mx;
            }
        }
   		
   		// Method.invoke needs a receiver object, which it ignores for a static method, so the
   		// model class must have an accessible no-argument constructor.
   		Object obj = localClass.newInstance();
   		// Asks Stripe to include total_count, which getCount depends on. This also
   		// changes the caller's params map.
   		queryParams.put("include[]", "total_count");
       	Object resp = null;

        if(m.getParameterTypes().length == 1) resp = m.invoke(obj, queryParams);
        else resp = m.invoke(obj, queryParams, key);
       
   		mStripeCollection = (StripeCollection<T>) resp;

        AppLog.i("StripeCursor", "query", "mStripeCollection.getCount(): " + mStripeCollection.getCount());
        AppLog.i("StripeCursor", "query", "mStripeCollection.getTotalCount(): " + mStripeCollection.getTotalCount());

   		mLocalList.addAll(mStripeCollection.getData());
   	}
   	
   	private String getId(Object obj){
   		String id = null;
   		Method m = getMethodByName(obj.getClass(), "getId");
   		
   		try {
			id = (String) m.invoke(obj);
		} catch (Exception e) {
			e.printStackTrace();
		}
   		
   		return id;
   	}
   	
   	private Method getMethodByName(Class pClazz, String methodName){
   		Method m = null;
   		try {
   			m = pClazz.getMethod(methodName);
   		} catch (Exception e) {
   			e.printStackTrace();
   		}
   				
   		return m;
   	}

    public StripeCollection<T> getCollection(){
        return mStripeCollection;
    }

    public static class StripeCursorException extends Exception{
        private static final long serialVersionUID = 1L;

        public StripeCursorException(Exception pRootCause){
            super(pRootCause);
        }
    }
}
