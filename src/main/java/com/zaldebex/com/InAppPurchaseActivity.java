/*
 * Lists the credit products allowed by the user's pending buy-credit request and closes once one
 * is tapped. Tapping marks the product as selected and passes its position to the request. If the
 * screen is destroyed without a selection, onDestroy cancels the request. Every access to the
 * request is done while holding the CLock singleton lock, which onResume takes a second time,
 * nested inside the first.
 */
package com.zaldebex.com;

import GarleLin.CLock;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplicationActivity;
import shared.MobileVoip.UserControl;

public class InAppPurchaseActivity extends MobileApplicationActivity 
{
	private ListView mListViewLabels;
	private String mCurrency=null;
	/**
	 * Set by the row click and read in onDestroy to decide whether to cancel the purchase.
	 */
	private boolean productSelected = false;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
       	// The layout is inflated with the parent activity's inflater, since this screen runs
       	// inside the parent.
       	View viewToLoad = LayoutInflater.from(getParent()).inflate(
        	     R.layout.inapp_purchase, null);
    	setContentView(viewToLoad);
    	
    	mListViewLabels = (ListView) findViewById(R.id.ListViewSelectProduct);
    	mListViewLabels.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) 
			{
				CLock.getInstance().myLock();
				try
				{	
					// The flag is set before the product is selected and before finish, so the
					// later onDestroy does not cancel this purchase.
					productSelected = true;
					getApp().mUserControl.GetBuyCredit().SelectProduct(position);
				}
				finally
				{
					CLock.getInstance().myUnlock();
				}
				// finish is called after the lock is released.
				finish();
			}
		});	
    }
    
    @Override
    protected void onResume() 
    {
    	super.onResume();
    	
    	CLock.getInstance().myLock();
    	try
    	{	
    		// The currency symbol is cached here and reused by every row of LabelAdapter.
    		mCurrency = getApp().mUserControl.GetCurrencySymbol();

            UserControl.InAppProduct[] productList = null;

            UserControl.BuyCreditRequest buyCredit = null;
            CLock.getInstance().myLock();
            try
            {
                buyCredit = getApp().mUserControl.GetBuyCredit();
            	if( buyCredit != null )
            		productList = buyCredit.AllowedProducts();
            }
            finally
            {
                CLock.getInstance().myUnlock();
            }

			// With no request or no allowed products the screen closes; onDestroy then tries to
			// cancel, which is skipped when the request is null.
			if (productList != null)
				FillView(productList);
			else
				finish();
    	}
		finally
		{
			CLock.getInstance().myUnlock();
		}
    	
    }
    
    /**
     * Cancels the pending purchase when no product was chosen
     */
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	if (!productSelected)
    	{
        	CLock.getInstance().myLock();
        	try
        	{
        		UserControl.BuyCreditRequest buyCredit = getApp().mUserControl.GetBuyCredit();
        		if( buyCredit != null )
        			buyCredit.Cancel();
        	}
        	finally
        	{
        		CLock.getInstance().myUnlock();
        	}
    	}   	
    }
    
    @Override
    protected void onSetupReceivers(BroadcastSubscription broadcastSubscription) 
    {
    	
    }

	/**
	 * 
	 * @param productList products to show
	 */
	private void FillView(UserControl.InAppProduct[] productList) 
	{
		// The single adapter instance is refilled and set again, so each resume shows the current
		// product array.
		mLabelAdapter.setProducts(productList);
    	mListViewLabels.setAdapter(mLabelAdapter);
	}
	
	@Override
	protected void saveVisibleState(Bundle bundle) {
		// NOT IMPLEMENTED FOR INAPPPURCHASE!!
		// DO NOT USE!!
		
	}

	@Override
	protected void restoreVisibleState(Bundle bundle) {
		// NOT IMPLEMENTED FOR INAPPPURCHASE!!
		// DO NOT USE!!
		
	}
    
	// Create a custom adapter to populate
	LabelAdapter mLabelAdapter = new LabelAdapter(getParent());

	public class LabelAdapter extends BaseAdapter
	{
		// List of products available for purchase
		private UserControl.InAppProduct[] mProductList = null;

		/**
		 * The context argument is ignored; getView inflates rows through getParent() instead.
		 */
		public  LabelAdapter(Context context)
		{

		}

		// so we can dynamically set our list
		public void setProducts(UserControl.InAppProduct[] productList)
		{
			mProductList = productList;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			if (v == null)
			{
				LayoutInflater inflater = (LayoutInflater) getParent().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.list_item_product, null);
			}
			// get the product object
			UserControl.InAppProduct data = mProductList[position];

			TextView tvName = (TextView)v.findViewById(R.id.TextViewProductDescription);

			// The amount is converted from cents to units with two decimals, so 1250 cents gives
			// "12.50". It is placed between the cached currency symbol and the credit label, using
			// the default locale's decimal separator.
			String text = String.format("%s %.02f %s", mCurrency, (double)data.GetAmountInCents()/(double)100, getResources().getString( R.string.InAppPurchaseActivity_Credit ));

			tvName.setText(text);

			return v;
		}

		public int getCount()
		{
			// The count comes straight from the array set by setProducts.
			return mProductList.length;
		}

		public Object getItem(int position)
		{
			return mProductList[position];
		}

		public long getItemId(int position)
		{
			// A product's id is just its position in the array.
			return position;
		}
	}    
}
