package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrStoreBase;
import com.lanteza.wms.dvr.DvrStreamStoreBase;

/**
 * The DVR store of DVR.xml's default definition: one DvrStreamStoreDefault per stream.
 */
public class DvrStoreDefault extends DvrStoreBase
{
	protected DvrStreamStoreBase createStreamStore(String streamName)
	{
		// Each stream gets its own DvrStreamStoreDefault bound to this store.
		return new DvrStreamStoreDefault(this, streamName);
	}
}
