package shared.MobileVoip;

import android.content.Context;

/**
 * The contact enrichment that ContactEnrichment.create loads while permission_contact_enrichment is off:
 * no enrichment, every request is accepted and does nothing.
 */
public class DummyContactEnrichment extends ContactEnrichment
{
	/**
	 * Start keeps nothing, so Cancel, Update, Block and Unblock have nothing to act on.
	 */
	@Override
	public void Start(Context context)
	{
	}

	@Override
	public void Cancel()
	{
	}

	@Override
	public void Update()
	{
	}

	@Override
	public void Block()
	{
	}

	@Override
	public void Unblock()
	{
	}
}
