/*
 * Forwards contact queries, cancellation and reloads to the CAsyncContacts singleton, and start,
 * stop and number lookups to ContactResolver.instance, passing the stored context or application
 * where needed. It also keeps an in-memory list of VoIP client contacts and a view setting, and
 * each add or clear of that list notifies every subscribed listener with this object.
 */
package shared.MobileVoip;

import android.content.Context;

import java.util.ArrayList;

import shared.Data.CAsyncContacts;
import shared.Data.CAsyncContactsQueryResult;
import shared.Data.IAsyncContacts;

public class AppContactsControl implements ContactsControl
{
	private MobileApplication mApplication;
	private Context mContext;
	private ArrayList<VoipClientContact> listVoipClientContacts = new ArrayList<>();
	public AppContactsControl(Context context, MobileApplication application)
	{
		mContext = context;
		mApplication = application;
	}

	@Override
	public CAsyncContactsQueryResult ContactsQuery(IAsyncContacts itfAsyncContacts)
	{
		return CAsyncContacts.Instance().ContactsQuery(itfAsyncContacts, mContext);
	}

	@Override
	public void Cancel(IAsyncContacts itfAsyncContacts)
	{
		CAsyncContacts.Instance().Cancel(itfAsyncContacts);
	}

	@Override
	public void Reload()
	{
		CAsyncContacts.Instance().Reload(mContext);
	}

	@Override
	public void Start()
	{
		ContactResolver.instance.Start(mContext, mApplication);
	}

	@Override
	public void Stop()
	{
		ContactResolver.instance.Stop();
	}

	@Override
	public AsyncResolveRequest ResolveContactAsync(ContactReceiver callbackReceiver, String phoneNumber)
	{
		return ContactResolver.instance.ResolveContactAsync(callbackReceiver, phoneNumber);
	}

	private ArrayList<VoipContactsUpdateListener> listListeners = new ArrayList<>();

	@Override
	public void AddVoipClientContact(String sFirstName,
			String sMiddleName,
			String sLastName,
			String sCompanyName,
			int iPhoneNrArrayCount,
			String[] arrPhoneNrArray,
			int[] arrPhoneNrType)
	{
		listVoipClientContacts.add(new VoipClientContact(sFirstName,
				sMiddleName,
				sLastName,
				sCompanyName,
				iPhoneNrArrayCount,
				arrPhoneNrArray,
				arrPhoneNrType));
		updateListeners();
	}

	@Override
	public void ClearVoipClientContacts()
	{
		listVoipClientContacts.clear();
		updateListeners();
	}

	/**
	 * Listeners are called synchronously on the caller's thread, in subscription order.
	 */
	private void updateListeners()
	{
		for (VoipContactsUpdateListener listener : listListeners)
		{
			listener.onUpdated(this);
		}
	}

	@Override
	public VoipClientContact[] GetVoipClientContacts()
	{
		// Copies the list into a new array, so changing the result does not change the stored
		// list.
		VoipClientContact[] result = new VoipClientContact[listVoipClientContacts.size()];
		listVoipClientContacts.toArray(result);
		return result;
	}

	/**
	 * Shows all contacts until SetContactsView changes it.
	 */
	private ContactView contactView = ContactView.All;

	@Override
	public void SetContactsView(ContactView view)
	{
		this.contactView = view;
	}

	@Override
	public ContactView GetContactsView()
	{
		return contactView;
	}

	@Override
	public void subscribe(VoipContactsUpdateListener listener)
	{
		// A repeated subscription is ignored, so a listener is notified once per change.
		if (!listListeners.contains(listener))
			listListeners.add(listener);
	}

	@Override
	public void unsubscribe(VoipContactsUpdateListener listener)
	{
		// Removing a listener that was never subscribed has no effect.
		listListeners.remove(listener);
	}
}
