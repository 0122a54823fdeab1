/*
 * Connects an in-app billing helper to Unity, reporting every outcome as a JSON string sent with
 * UnitySendMessage to the GameObject named in mEventHandler. The constructor stores itself in the
 * static Instance and starts helper setup. Once setup succeeds, purchase, queryInventory,
 * queryProducts and consume drive the helper, and their listeners build the JSON replies. Most
 * replies carry a numeric code: 1 for setup, 2 for a successful purchase, 3 for consume, 4 for
 * inventory and 5 for product queries. The host activity must forward its activity results through
 * HandleActivityResult so the purchase flow can finish.
 */
package com.ZallaVio.tools;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.util.Base64;
import com.android.util.IabException;
import com.android.util.IabHelper;
import com.android.util.IabResult;
import com.android.util.Inventory;
import com.android.util.Purchase;
import com.unity3d.player.UnityPlayer;

import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class iabWrapper 
{
	/**
	 * UTF-8 charset used to turn each purchase or SKU JSON string into bytes before Base64.encode,
	 * so Unity can decode the exact original text.
	 */
	private static Charset mBase64Encode = Charset.forName("UTF-8");
	/**
	 * Overwritten by each constructor call, so HandleActivityResult only reaches the most recently
	 * built wrapper.
	 */
	public static iabWrapper Instance = null;
	private Activity mActivity;
	private IabHelper mHelper;
	/**
	 * Name of the Unity GameObject that receives every jcb* callback message.
	 */
	private String mEventHandler;
	
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
	{
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			String result_json = "";
			String result_sign = "";
			String result_ProductID = "";
			String sPurchaseJs = "";
			int iResponseCode = result.getResponse();
			if(purchase != null){
				// The desc copy swaps double quotes for single quotes, and consume reverses that
				// swap, so Unity can pass desc straight back to consume; purchaseJs keeps the
				// exact bytes in Base64.
				result_json = purchase.getOriginalJson().replace('\"', '\'');
				result_sign = purchase.getSignature();
				result_ProductID = purchase.getSku();
				sPurchaseJs = Base64.encode(purchase.getOriginalJson().getBytes(mBase64Encode));
			}
			
			// Failure replies leave sign and desc empty and carry no code field; productID and
			// purchaseJs are filled only when the helper still returned a purchase.
			if (result.isFailure()) {				
				try {
					JSONObject json = new JSONObject();
					json.put("ret", false);
					json.put("sign", "");
					json.put("productID", result_ProductID);
					json.put("purchaseJs", sPurchaseJs);
					json.put("responseCode", iResponseCode);
					json.put("desc", "");
					UnityPlayer.UnitySendMessage(mEventHandler, "jcbOnIabPurchaseFinished", json.toString());
				}
				catch(Exception e){
					e.printStackTrace();
				}
				return;
			}			
			else {
				Log.i("IabPurchaseFinished === ", purchase.getOriginalJson());
				try{					
					JSONObject json = new JSONObject();

					json.put("code", 2);
					json.put("ret", true);
					json.put("sign", result_sign);
					json.put("productID", result_ProductID);
					json.put("purchaseJs", sPurchaseJs);
					json.put("responseCode", iResponseCode);
					json.put("desc", result_json);
					
					UnityPlayer.UnitySendMessage(mEventHandler, "jcbOnIabPurchaseFinished", json.toString());
					
				} catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	};
	/**
	 * Consume replies are built by string concatenation, so code and ret arrive as JSON strings
	 * ("3", "true"), unlike the boolean ret in JSONObject-built replies.
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() 
	{
		public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (result.isSuccess()){
                Log.d("iabWrapper", "Consumption successful. Provisioning");
                
                UnityPlayer.UnitySendMessage(mEventHandler, "jcbOnConsumeFinishedListener", 
                    		"{\"code\":\"" + "3" + "\""
                    		+ ",\"ret\":\"" + "true" + "\""
                    		+ ",\"desc\":\"" + purchase.getOriginalJson().replace('\"', '\'') + "\""
                    		+ ",\"sign\":\"" + purchase.getSignature() + "\""
                    		+ "}");
            } else {
                UnityPlayer.UnitySendMessage(mEventHandler, "jcbOnConsumeFinishedListener", 
            		"{\"code\":\"" + "3" + "\""
            		+ ",\"ret\":\"" + "false" + "\""
            		+ ",\"desc\":\"" + "" + "\""
            		+ ",\"sign\":\"" + "" + "\""
            		+ "}");
            }
        }
	};
	
    /**
     * Returns the helper's answer, or false when no wrapper or helper exists yet, so the caller
     * can fall back to its own handling.
     */
    public static boolean HandleActivityResult(int requestCode, int resultCode, Intent data ) {
    	return (Instance != null) && (Instance.mHelper !=null) && Instance.mHelper.handleActivityResult(requestCode, resultCode, data);
    }
	
	public  iabWrapper( String base64EncodedPublicKey, String strEventHandler) 
	{
		// Set before setup starts so activity results can reach this wrapper straight away.
		Instance = this;
		mActivity = UnityPlayer.currentActivity;
		mEventHandler = strEventHandler;
		if (mHelper != null){
			this.dispose();
		}
			
		mHelper = new IabHelper(mActivity, base64EncodedPublicKey);			
		mHelper.enableDebugLogging(true);
		
	    // Setup finishes asynchronously; Unity learns the outcome from
	    // jcbOnIabSetupFinishedListener with ret "true" or "false".
	    mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
	        public void onIabSetupFinished(IabResult result) 
	        {
	            if (!result.isSuccess()) 
	            {
	            	// Oh noes, there was a problem.	            	
	            	UnityPlayer.UnitySendMessage(mEventHandler, "jcbOnIabSetupFinishedListener", 
                		"{\"code\":\"" + "1" + "\""
                		+ ",\"ret\":\"" + "false" + "\""
                		+ ",\"desc\":\"" + result.toString() + "\""
                		+ "}");
					// After dispose nulls mHelper, purchase, consume and _queryProductAsync return
					// without doing anything.
					dispose();
	                return;
	            }
	            else 
	            {
	            	UnityPlayer.UnitySendMessage(mEventHandler, "jcbOnIabSetupFinishedListener", 
	                		"{\"code\":\"" + "1" + "\""
	                		+ ",\"ret\":\"" + "true" + "\""	
	                		+ ",\"desc\":\"" + result.toString() + "\""
	                		+ "}");
	            }
	        }
	    });
	}
	
	/**
	 * A second call finds mHelper already null and only reassigns null.
	 */
	public void dispose() 
	{
		if (mHelper != null) 
		{
			mHelper.dispose();
		}
		mHelper = null;
	}
	
	public void purchase(String strSKU, String reqCode, String payloadString) 
	{
		// reqCode arrives as text; a non-numeric value throws NumberFormatException before mHelper
		// is checked.
		int intVal = Integer.parseInt(reqCode);
		if (mHelper != null)
			mHelper.launchPurchaseFlow(mActivity, strSKU, intVal,
					mPurchaseFinishedListener, payloadString);
	}

	public void queryInventory() throws IabException
	{
        mHelper.queryInventoryAsync(true, new IabHelper.QueryInventoryFinishedListener(){
 
    		@Override
    		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
    			// A failure sends a ret false message with code 4, and the block below still runs
    			// afterwards.
    			if (result.isFailure())
    			{
    				try {
    					JSONObject json = new JSONObject();
    					json.put("code", 4);
    					json.put("ret", false);
    					
    					UnityPlayer.UnitySendMessage(mEventHandler, "jcbOnQueryInventoryFinished", json.toString());
    					
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
    			}
    			
    			Log.w("====", "QueryInventory Resutl======");
    			try {
    				JSONObject json = new JSONObject();
    				JSONObject json_inv = new JSONObject();
                    JSONArray skulist = new JSONArray();
    				// Each SKU entry holds the Base64 of the purchase JSON stored under that SKU.
    				for (String s : inv.getAllSkus()) {
                    	JSONObject o = new JSONObject();
                    	o.put("JsData", Base64.encode(inv.getPurchase(s).getOriginalJson().getBytes(mBase64Encode)));
                        skulist.put(o);
                    }
                    json_inv.put("sku", skulist);

                    JSONArray purchaselist = new JSONArray();
    				// Purchase entries add the item type and signature so Unity can pass them back
    				// to consume.
    				for (String s : inv.getAllPurchase()) {
                    	JSONObject o = new JSONObject();
                    	Purchase p = inv.getPurchase(s);

                    	o.put("ItemType",p.getItemType());
                    	o.put("JsData",Base64.encode(p.getOriginalJson().getBytes(mBase64Encode)));
                    	o.put("sign", p.getSignature());
                        purchaselist.put(o);
                    }
                    json_inv.put("purchase", purchaselist);
                    
                    json.put("code", 4);
                    json.put("ret", true);
                    json.put("inventory",json_inv);
                    json.put("desc", "");
                    
                	UnityPlayer.UnitySendMessage(mEventHandler, "jcbOnQueryInventoryFinished", json.toString());
                	
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
        });
	}
	
	public interface OnQueryProductDetail{
        public void onQueryProductDetailFinished(IabResult result, Inventory inv);
	}
	/**
	 * Runs querySkuDetails on a new thread and posts the listener back to the main thread. result
	 * is set to OK before the query and is not changed when it throws, so the listener then
	 * reports success with whatever inv holds.
	 */
	void _queryProductAsync(final List<String> lstProductIDs, final OnQueryProductDetail listener){
		if(mHelper == null){
			Log.e("iabWrapper", "need setup()");
			return;
		}
		// Bound to the main looper, so the listener runs on the main thread whichever thread
		// called this method.
		final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
            	IabResult result = new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "query Product Detail.");
            	Inventory inv = new Inventory();               
                try {
					mHelper.querySkuDetails(IabHelper.ITEM_TYPE_INAPP, inv, lstProductIDs);
				} catch (RemoteException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
            	if(listener != null){
            			handler.post(new Runnable(){
						@Override
						public void run() {
							listener.onQueryProductDetailFinished(result, inv);
						}
            		});
                }
            };
        }
        ).start();
	}
	
	/**
	 * IDs are split on commas without trimming and queried in batches of five, each batch sending
	 * its own reply. For "a,b,a,c,d,e,f", the repeated a is skipped, [a,b,c,d,e] goes out when the
	 * fifth ID arrives, and [f] goes out after the loop. Duplicates are removed only within one
	 * batch.
	 */
	public void queryProducts(String paramIDs)throws IabException{
        String[] arIDs = paramIDs.split(",");
        List<String> lstIDs = new LinkedList<String>();
        // query the distinct IDs in batches of at most 5
        for(String s : arIDs){
        	if(!lstIDs.contains(s)) lstIDs.add(s);
        	if(lstIDs.size() >= 5){
            	_queryProductProcess(lstIDs);
        		lstIDs = new LinkedList<String>();
        	}
        }
        if(lstIDs.size() != 0){
        	_queryProductProcess(lstIDs);
        }
    }
    void _queryProductProcess(List<String> lstIDs){
        // Builds the IDs as JSON array text, for example a and b become ["a","b"]; it is used only
        // in the failure reply's items field.
        String _items = "[";
        boolean fFirst = true;
        for(String s : lstIDs){        
        	if(!fFirst)
        		_items += ",";
        	fFirst = false;
        	_items += "\"";
            _items += s;
            _items += "\"";
        }
        _items += "]";
  
        final String items = _items;
        _queryProductAsync(lstIDs, new OnQueryProductDetail(){
			@Override
			public void onQueryProductDetailFinished(IabResult result, Inventory inv) {
				if (result.isFailure())
				{
					try {
						JSONObject json = new JSONObject();
						json.put("code", 5);
						json.put("ret", false);
						
						json.put("items", new JSONArray(items));
						
						UnityPlayer.UnitySendMessage(mEventHandler, "jcbOnQueryProductFinished", json.toString());
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				Log.w("====", "QueryProducts Result======");
				
				try {
					JSONObject json = new JSONObject();
					JSONObject json_inv = new JSONObject();
	                JSONArray skulist = new JSONArray();
					for (String s : inv.getAllSkus()) {
	                	JSONObject o = new JSONObject();
	                	// Each entry is the Base64 of the SKU details JSON that querySkuDetails
	                	// stored in inv.
	                	o.put("JsData", Base64.encode(inv.getSkuDetails(s).getOriginalJson().getBytes(mBase64Encode)));
	                    skulist.put(o);
	                }
	                json_inv.put("sku", skulist);
                    
					json.put("code", 5);
					json.put("ret", true);
					json.put("inventory",json_inv);
					json.put("desc", "");
					
                	UnityPlayer.UnitySendMessage(mEventHandler, "jcbOnQueryProductFinished", json.toString());
                	
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
        });
    }
	
	public void  consume(final String itemType, final String jsonPurchaseInfo, final String signature){
		// Turns the single quotes from the desc field back into double quotes so the Purchase
		// constructor gets valid JSON.
		final String transedJSON = jsonPurchaseInfo.replace('\'', '"');
		if(mHelper != null ){
			Purchase pp = null;
			// A parse failure is swallowed and leaves pp null, so nothing is consumed and Unity
			// gets no consume reply.
			try {
				pp = new Purchase(itemType, transedJSON, signature);
			} catch (Exception e) {
			}
			if(pp != null){
				final Purchase currpp = pp;
				// consumeAsync is started from the UI thread; the result comes back through
				// mConsumeFinishedListener.
				mActivity.runOnUiThread(new Runnable() { 
		            public void run() {
		            	mHelper.consumeAsync(currpp,  mConsumeFinishedListener);   
		            }
		        });
			}
		}
	}
}
