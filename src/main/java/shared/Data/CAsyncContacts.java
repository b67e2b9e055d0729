/*
 * Keeps one shared contact query result and loads it on a background thread, at most one load at a
 * time. ContactsQuery starts a load when idle, queues the caller as a listener while loading, and
 * returns a copy once loaded. IAsyncContactsSucces stores the result, notifies each queued
 * listener and drops them all. State, listener set and result are read and changed while the CLock
 * instance is locked.
 */
package shared.Data;

import GarleLin.CLock;

import android.content.Context;

import java.security.InvalidParameterException;
import java.util.HashSet;
import java.util.Iterator;

import shared.Data.Private.CAsyncContactsThreadFactory;

public class CAsyncContacts implements IAsyncContacts
{
	private static CAsyncContacts m_cInstance = null;
	
	/**
	 * Idle means no result, Loading means a worker thread has been started, and Loaded means
	 * m_cACQR holds the last delivered result.
	 */
	private enum EAsyncContactState {
		Idle(0),
		Loading(1),
		Loaded(2);
		
		private final int id;
		EAsyncContactState(int id) { this.id = id; }
		public int getId() { return id; }
		/**
		 * Maps a numeric id back to its state, for example 1 gives Loading; any other value throws
		 * InvalidParameterException.
		 */
		public static EAsyncContactState parse(int id)
		{
			EAsyncContactState state;
		    switch(id)
		    {
		        case 0: state = EAsyncContactState.Idle; break;
		        case 1: state = EAsyncContactState.Loading; break;
		        case 2: state = EAsyncContactState.Loaded; break;
		        default: throw new InvalidParameterException();
		    }
		    return state;
		}
	}

	EAsyncContactState m_eAsyncContactState = EAsyncContactState.Idle;
	EAsyncContactState getAsyncContactState()
	{
		return m_eAsyncContactState;
	}
	
	void setAsyncContactState(EAsyncContactState eAsyncContactState)
	{
		m_eAsyncContactState = eAsyncContactState;
	}
	

	/**
	 * Callers waiting for the running load; being a HashSet, adding the same listener twice queues
	 * it once.
	 */
	private HashSet<IAsyncContacts> m_cAsyncContactItfSet = new HashSet<IAsyncContacts>();
	
	private CAsyncContacts(){}

	public static CAsyncContacts Instance()
	{
	    if(m_cInstance == null)
	    {
	    	m_cInstance = new CAsyncContacts();
	    }
	    return m_cInstance;
	}
	
	CAsyncContactsQueryResult m_cACQR = new CAsyncContactsQueryResult();
	
	/**
	 * Returns null when a load is started or already running, and the caller is then told later
	 * through IAsyncContactsSucces; only in the Loaded state does it return a deep copy, so
	 * callers can't alter the stored result.
	 */
	public CAsyncContactsQueryResult ContactsQuery(IAsyncContacts itfAsyncContacts, Context cContext)
	{
		 CAsyncContactsQueryResult cACQRReturn = null;
		 CLock.getInstance().myLock();
		 
		 switch(getAsyncContactState())
		 {
		 	case Idle:
		 	{
		 		m_cACQR.Clear();
		 		
		 		setAsyncContactState(EAsyncContactState.Loading);
		 		Thread cThread =new Thread(CAsyncContactsThreadFactory.CreateAsyncContactsThread(this, cContext));
		 		m_cAsyncContactItfSet.add(itfAsyncContacts);
		 		cThread.start();
		 		CLock.getInstance().myUnlock();
		 		break;
		 	}
		 	case Loading:
		 	{
		 		m_cAsyncContactItfSet.add(itfAsyncContacts);
		 		CLock.getInstance().myUnlock();
		 		break;
		 	}
		 	case Loaded:
		 	{
		 		cACQRReturn = (CAsyncContactsQueryResult)m_cACQR.clone();
		 		CLock.getInstance().myUnlock();
		 		break;
		 	}
		 	default:
		 		CLock.getInstance().myUnlock();
			break;
		 }
		 
		return cACQRReturn;
	}

	public void Cancel(IAsyncContacts itfAsyncContacts)
	{
		CLock.getInstance().myLock();
		m_cAsyncContactItfSet.remove(itfAsyncContacts);
		CLock.getInstance().myUnlock();
	}
	
	public void Reload(Context cContext)
	{
		CLock.getInstance().myLock();
		if(m_eAsyncContactState == EAsyncContactState.Loaded)
		{
			m_eAsyncContactState = EAsyncContactState.Idle;
			ContactsQuery(null, cContext);
		}
		CLock.getInstance().myUnlock();
	}

	
	@Override
	public void IAsyncContactsSucces(CAsyncContactsQueryResult cACQR)
	{
		CLock.getInstance().myLock();
		setAsyncContactState(EAsyncContactState.Loaded);
		
		m_cACQR = (CAsyncContactsQueryResult)cACQR.clone();
				
		Iterator it = m_cAsyncContactItfSet.iterator();
	    while(it.hasNext())
	    {
	        IAsyncContacts itf = (IAsyncContacts)it.next();
	        // Null entries come from Reload, which queries with no listener.
	        if(itf != null)
	        {
	        	itf.IAsyncContactsSucces(m_cACQR);
	        }
	    }
	    m_cAsyncContactItfSet.clear();
	    CLock.getInstance().myUnlock();
	}
}
