/*
 * Forwards Shoutcast info for one item to Audio214253.access$3100 and, only for error codes -3 and
 * -1, keeps the returned HTML in the outer object's lastBadHtml.
 */
package com.mivorio.dev540217.app691273;

final class Audio214253$16 implements MetadataTask.ResultListener
{
	final Audio214253 outer;
	final AudioItem item;

	Audio214253$16(Audio214253 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo)
	{
		Audio214253.access$3100(outer, item, shoutcastInfo);
	}

	@Override
	public final void onResult(final String html, int error)
	{
		switch (error)
		{
		case -3:
		case -1:
			outer.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
