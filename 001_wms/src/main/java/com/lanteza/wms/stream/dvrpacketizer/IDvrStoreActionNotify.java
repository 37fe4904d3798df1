package com.lanteza.wms.stream.dvrpacketizer;

import com.lanteza.wms.dvr.IDvrStore;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * Listener for the life of DVR stores and their stream stores.
 */
public interface IDvrStoreActionNotify
{
	public void onDvrStoreInit(IDvrStore dvrStore);

	public void onDvrStoreDestroy(IDvrStore dvrStore);

	/**
	 * streamName is the stream that the stream store under dvrStore was created for.
	 */
	public void onDvrStreamStoreInit(IDvrStore dvrStore, IDvrStreamStore dvrStreamStore, String streamName);

	public void onDvrStreamStoreDestroy(IDvrStore dvrStore, IDvrStreamStore dvrStreamStore, String streamName);
}
