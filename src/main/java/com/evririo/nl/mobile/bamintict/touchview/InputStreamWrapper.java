/*
 * Counts the bytes that pass through a buffered stream and, after each read or skip that moves
 * data, reports the fraction done, the running count and the expected total to an optional
 * listener. Only the three overridden methods add to the count, and the listener can be set or
 * replaced at any time.
 */
package com.evririo.nl.mobile.bamintict.touchview;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Buffered stream that reports how much of a stream of known length has been read.
 */
public class InputStreamWrapper extends BufferedInputStream
{
	private final long mTotal;
	private long mRead;
	private InputStreamProgressListener mListener;

	public InputStreamWrapper(InputStream in, int size, long totalBytes)
	{
		super(in, size);
		mTotal = totalBytes;
	}

	public void setProgressListener(InputStreamProgressListener listener)
	{
		mListener = listener;
	}

	@Override
	public synchronized int read() throws IOException
	{
		int b = super.read();
		if (b >= 0)
		{
			onRead(1);
		}
		return b;
	}

	@Override
	public synchronized int read(byte[] buffer, int offset, int count) throws IOException
	{
		int n = super.read(buffer, offset, count);
		if (n > 0)
		{
			onRead(n);
		}
		return n;
	}

	@Override
	public synchronized long skip(long n) throws IOException
	{
		long skipped = super.skip(n);
		if (skipped > 0)
		{
			onRead(skipped);
		}
		return skipped;
	}

	private void onRead(long count)
	{
		mRead += count;
		// No report when the total is zero or less, which keeps the division defined; the fraction
		// is capped at 1, so reading 150 bytes of a stated 100 reports 1f.
		if (mListener != null && mTotal > 0)
		{
			mListener.onProgress(Math.min(1f, (float) mRead / mTotal), mRead, mTotal);
		}
	}

	public interface InputStreamProgressListener
	{
		void onProgress(float progressValue, long bytesLoaded, long bytesTotal);
	}
}
