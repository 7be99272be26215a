/*
 * Wraps an HTTP entity so that its body is read through gzip decompression. The length is reported
 * as unknown (-1) because the decompressed size differs from the size sent.
 */
package org.zalnerex.fbnotificationsFree.database;

import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import lombok.Lombok;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

public final class GzipHttpEntity extends HttpEntityWrapper {
	
	public GzipHttpEntity(final HttpEntity entity) {
		super(entity);
	}

	public final InputStream getContent() {
		try {
			return new GZIPInputStream(wrappedEntity.getContent());
		}
		catch (Throwable e) {
		    throw Lombok.sneakyThrow(e);
		}
	}
	
	public final long getContentLength() {
		return -1L;
	}
}
