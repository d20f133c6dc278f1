/*
 * Turns a downloaded session buffer into an immutable activity. The buffer holds a CRC-checked
 * summary header, then sample blocks, then a footer with a checksummed count of trailing samples
 * to drop. Each block has up to 50 three-byte entries followed by a one-byte additive checksum.
 * decode walks one Decoder forward through these sections in order, so each step starts where the
 * previous one stopped. Samples from a block whose checksum fails are left out, but their time
 * slots are still used, so later samples keep their timestamps.
 */
package com.ralrevio.connector.packets.txcp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityDownload;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TXCP_Activity implements ActivityDownload.Activity {

	/**
	 * Maximum entries in one checksummed block of recording scheme 0; a full block is 50 × 3 = 150
	 * data bytes plus one checksum byte.
	 */
	private static final int NUM_ENTRIES_BETWEEN_CHECKSUMS_SESSION_RECORDING_SCHEME_0 = 50;
	
	/**
	 * Seed for the additive 8-bit checksums over sample blocks and over the discard count.
	 */
	private static final int CHECKSUM_MAGIC_NUMBER = 0x65;

	@NonNull
	private static final Logger L = new Logger("TXCP_Activity");

	/**
	 * One immutable sample: its time, heart rate and cadence read as unsigned bytes (0..255), and
	 * whether bit 0 of its flag byte was set.
	 */
	public static class TXCP_Datum implements ActivityDownload.ActivitySample {

		private final long timeMs;

		private final int heartrateBpm, cadenceRpm;

		private final boolean hasDoubleTap;

		@Override
		public boolean hasDoubleTap() {
			return hasDoubleTap;
		}

		public TXCP_Datum(long timeMs, int heartrateBpm, int cadenceRpm, boolean hasDoubleTap) {
			this.timeMs = timeMs;
			this.heartrateBpm = heartrateBpm;
			this.cadenceRpm = cadenceRpm;
			this.hasDoubleTap = hasDoubleTap;
		}

		@Override
		public long getTimeMs() {
			return timeMs;
		}

		@Override
		public int getHeartrateBpm() {
			return heartrateBpm;
		}

		@Override
		public int getCadenceRpm() {
			return cadenceRpm;
		}

		@Override
		public String toString() {
			return "Datum [timeMs=" + timeMs + ", heartrateBpm=" + heartrateBpm + ", cadenceRpm=" + cadenceRpm +
					", hasDoubleTap=" + hasDoubleTap + "]";
		}

	}

	@NonNull
	private final ActivityDownload.ActivitySummary summary;

	@NonNull
	private final List<ActivityDownload.ActivitySample> datums;

	/**
	 * The list is wrapped read-only, so callers of getActivitySamples cannot change it; decode
	 * hands over a list it does not use afterwards.
	 */
	private TXCP_Activity(@NonNull ActivityDownload.ActivitySummary summary, @NonNull List<ActivityDownload.ActivitySample> datums) {
		this.summary = summary;
		this.datums = Collections.unmodifiableList(datums);
	}

	@NonNull
	@Override
	public ActivityDownload.ActivitySummary getActivitySummary() {
		return summary;
	}

	@NonNull
	@Override
	public List<ActivityDownload.ActivitySample> getActivitySamples() {
		return datums;
	}

	@Override
	public String toString() {
		return "TXCP_Activity [summary=" + summary.getStartTime() +  ", datums=" + datums.size() + "]";
	}

	@SuppressWarnings("unused")
	@Nullable
	private static TXCP_Activity decode_orig(@NonNull ActivityDownload.ActivitySummary summary, @NonNull byte[] data) {
		
		int offset = 0;
		
		int recordingScheme = Decode.uint8(data[offset++]);

		if (recordingScheme != 0) {
			L.e("decode invalid recordingScheme", recordingScheme);
			return null;
		}

		long samplePeriodMs = Decode.uint8(data[offset++]) * 1000L;

		long timeMs = summary.getStartTime().asMillisecondsSinceRef();

		List<ActivityDownload.ActivitySample> datums = new ArrayList<ActivityDownload.ActivitySample>();

		while (data.length - offset > 3 /* footer: uint16 discard count + checksum byte */) {
			
			L.v("decode new block", data.length - offset);
			
			int dataUnpackOffsetAtBlockStart = offset;

			int datumsUnpacked = 0;

			List<TXCP_Datum> datumsTmp = new ArrayList<TXCP_Datum>();

			do {

				int bytesLeftBeforeDataFooter = data.length - offset - 3;
				
				if (bytesLeftBeforeDataFooter < 1) {
					L.e("decode bytesLeftBeforeDataFooter in block parse < 1",
							data.length, offset, data.length - offset, bytesLeftBeforeDataFooter);
					return null; // broken recording
				}
				
				if (bytesLeftBeforeDataFooter == 1) {
					// only the block checksum is left before the footer
					break; 
				}
				
				int datumFlags = Decode.uint8(data[offset++]);

				int entryHeartRate = Decode.uint8(data[offset++]);

				int entryCadence = Decode.uint8(data[offset++]);

				boolean hasDoubleTap = (datumFlags & 0x01) > 0;
				
				TXCP_Datum datum = new TXCP_Datum(timeMs, entryHeartRate, entryCadence, hasDoubleTap);
				
				datumsTmp.add(datum);

				timeMs += samplePeriodMs;

			} while (++datumsUnpacked < NUM_ENTRIES_BETWEEN_CHECKSUMS_SESSION_RECORDING_SCHEME_0); // block size

			int dataUnpackOffsetAtBlockEnd = offset;

			int computedBlockChecksum = CHECKSUM_MAGIC_NUMBER;
			
			for (int dataIndex = dataUnpackOffsetAtBlockStart; dataIndex < dataUnpackOffsetAtBlockEnd; dataIndex++) { // checksum block of data
				computedBlockChecksum += Decode.uint8(data[dataIndex]); // wraps at 8 bits
				computedBlockChecksum = computedBlockChecksum & 0xFF;
			}

			int recordedBlockChecksum = Decode.uint8(data[offset++]);

			if (computedBlockChecksum == recordedBlockChecksum) {
				datums.addAll(datumsTmp);
				L.v("decode block checksum ok");
			} else {
				L.e("decode block checksum error", computedBlockChecksum, recordedBlockChecksum);
			}
		}

		int numDatumsToDiscardFromEnd = Decode.uint16(data[data.length - 3], data[data.length - 2]);
		int numDatumsToDiscardFromEndChecksumRecorded = Decode.uint8(data[data.length - 1]);

		int numDatumsToDiscardFromEndChecksumComputed = CHECKSUM_MAGIC_NUMBER + (byte) numDatumsToDiscardFromEnd
				+ (byte) (numDatumsToDiscardFromEnd >> 8);

		if (numDatumsToDiscardFromEndChecksumComputed == numDatumsToDiscardFromEndChecksumRecorded) {
			L.d("decode checksum OK");
		} else {
			L.e("decode checksum failed", numDatumsToDiscardFromEndChecksumComputed,
					numDatumsToDiscardFromEndChecksumRecorded);
			numDatumsToDiscardFromEnd = 0;
		}

		if (numDatumsToDiscardFromEnd > 0 && datums.size() > numDatumsToDiscardFromEnd) {
			// drop the samples the device marked for discard at the end of the session
			datums = new ArrayList<ActivityDownload.ActivitySample>(datums.subList(0, datums.size() - numDatumsToDiscardFromEnd));
			L.i("decode discarded datums from end of session", numDatumsToDiscardFromEnd);
		} else {
			L.i("decode not discarding datums from end of session this time");
		}
		
		L.d("decode OK SO FAR");
		return new TXCP_Activity(summary, datums);
	}
	
	/**
	 * Returns null when the summary format is unknown or its fields fail to parse, the header CRC
	 * mismatches, the recording scheme is not 0, or the entries run into the footer. Block or
	 * discard-count checksum failures only drop data and do not fail the decode. The result
	 * carries the summary parsed from data.
	 */
	@Nullable
	public static TXCP_Activity decode(@NonNull ActivityDownload.ActivitySummary expectedSummary, @NonNull byte[] data) {
		Decoder decoder = new Decoder(data);
		
		// Decode main header section
		int summaryHeader0 = decoder.position();

		// The first byte selects the summary layout; decodeSessionSummaryInfo accepts only format
		// 0 and returns null for anything else.
		int summaryFormat = decoder.uint8();
		L.i("decode summaryFormat", summaryFormat);
		
		final TXCP_Summary summary;
		// Any exception while reading the summary fields, not only a null result, ends the decode
		// with null.
		try {
			summary = TXCP_Summary.decodeSessionSummaryInfo(summaryFormat, decoder);
			
			if (summary == null) {
				L.e("decode decodeSessionSummaryInfo FAILED");
				return null;
			}
			
			L.i("decode summary", summary);
			
		} catch (Exception e) {
			L.e("decode failed to parse TXCP_Summary");
			e.printStackTrace();
			return null;
		}

		// DECODE SUMMARY HEADER CRC
		
		int summaryHeaderN = decoder.position();
		// Counts the format byte plus every summary field read, e.g. 1 + 14 = 15 bytes for format
		// 0; the 16-bit CRC sits right after these bytes.
		int summaryHeaderLen = summaryHeaderN - summaryHeader0;
		L.d("decode summaryHeaderLen", summaryHeaderLen);
		int summaryHeaderCrcRcvd = decoder.uint16();
		
		byte[] summaryHeaderData = decoder.copyRange(0, summaryHeaderLen);
		L.d("decode summaryHeaderData", Arrays.toString(summaryHeaderData));
		// Masked to 16 bits so it can equal the unsigned uint16 read above.
		int summaryHeaderCrcCalc = Decode.crc16(summaryHeaderData) & 0xFFFF;
		
		if (summaryHeaderCrcRcvd != summaryHeaderCrcCalc) {
			L.e("decode summaryHeaderData CRC failed rcvd=", summaryHeaderCrcRcvd, "calc=", summaryHeaderCrcCalc);
			return null;
		}
		
		// DECODE SESSIONS DATA
		
		int recordingScheme = decoder.uint8();
		L.d("decode recordingScheme", recordingScheme);
		// Only scheme 0 (3-byte entries, 50 per block) is understood; anything else fails the
		// whole decode.
		if (recordingScheme != 0) {
			L.e("decode unexpected recordingScheme", recordingScheme);
			return null;
		}

		int recordingIntervalSec = decoder.uint8();
		L.d("decode recordingIntervalSec", recordingIntervalSec);

		// Sample times count from the summary start in whole seconds: with start S and interval 5,
		// entries get S, S+5, S+10 ... seconds, stored as milliseconds.
		long nextEntryTimeSec = (long) summary.getStartTime().asSecondsSinceRef();
		L.d("decode startTimeSec", nextEntryTimeSec);

		List<ActivityDownload.ActivitySample> datums = new ArrayList<ActivityDownload.ActivitySample>();

		int sessionDataFooterSize = 3; // discardCount(uint16) + checksum(uint8)
		
		// Each pass reads one block; the loop ends once no more than the 3-byte footer remains.
		while (decoder.remaining() > sessionDataFooterSize) {
			
			List<ActivityDownload.ActivitySample> datumsInBlock = new ArrayList<ActivityDownload.ActivitySample>();
			long datumsUnpacked = 0;
			// Start offset of the block, kept so its bytes can be summed for the checksum after
			// the entries are read.
			int blockOffset0 = decoder.position();
			
			while (true) {
				
				// Bytes left for entries plus the block checksum. A short last block stops at
				// exactly 1: with 31 bytes before the footer, 10 entries (30 bytes) are read,
				// leaving the checksum byte.
				int bytesLeftBeforeDataFooter = decoder.remaining() - sessionDataFooterSize;
				
				// Fewer than 1 means the entries overran the checksum position, so the layout is
				// broken.
				if (bytesLeftBeforeDataFooter < 1) {
					// ASSERT
					L.e("decode zero or negative bytesLeftBeforeDataFooter");
					return null;
				}
				
				if (bytesLeftBeforeDataFooter == 1) {
					// only the block checksum is left before the footer
					L.d("decode 1 bytesLeftBeforeDataFooter get outta here");
					break;
				}
				
				if (recordingScheme != 0) {
					L.e("decode recordingScheme is not supported");
					return null;
				}

				// Time advances for every entry read, including entries in blocks later rejected,
				// so surviving samples keep their true offsets.
				long entryTimeMs = nextEntryTimeSec * 1000;
				nextEntryTimeSec += recordingIntervalSec;

				int datumFlags = decoder.uint8();
				int entryHeartRate = decoder.uint8();
				int entryCadence = decoder.uint8();

				// Only bit 0 of the flags is used; it marks a double tap.
				boolean hasDoubleTap = (datumFlags & 0x01) > 0;
				
				ActivityDownload.ActivitySample datum = new TXCP_Datum(entryTimeMs, entryHeartRate, entryCadence, hasDoubleTap);
				datumsInBlock.add(datum);

				datumsUnpacked += 1;
				if (datumsUnpacked >= NUM_ENTRIES_BETWEEN_CHECKSUMS_SESSION_RECORDING_SCHEME_0) {
					L.i("decode datumsUnpacked", datumsUnpacked, "block done");
					break;
				}
			}

			int blockOffsetN = decoder.position();

			//
			// Compute block checksum and compare to received checksum
			//
			
			int blockChecksumCalc = CHECKSUM_MAGIC_NUMBER;
			
			// Signed byte values are added, but keeping only the low 8 bits gives the same result
			// as an unsigned sum. Example: seed 0x65 plus entry bytes 0x01, 0x48, 0x50 gives 0xFE.
			for (int i=blockOffset0; i<blockOffsetN; i++) {
				blockChecksumCalc += decoder.data()[i]; // wraps at 8 bits after masking below
			}
			
			blockChecksumCalc = blockChecksumCalc & 0xFF;
			
			// Reading the checksum moves the decoder past the block, so the next pass starts on
			// the following block's first entry.
			int blockChecksumRcvd = decoder.uint8();
			// A mismatch drops only this block's samples; decoding goes on with the next block.
			if (blockChecksumCalc == blockChecksumRcvd) {
				datums.addAll(datumsInBlock);
			} else {
				L.e("decode block checksum failed rcvd=", blockChecksumRcvd, "calc", blockChecksumCalc);
			}
		}
		
		//
		// Strip off the Discard Count
		//
		
		int discardCount = decoder.uint16();
		int discardCountChecksumRcvd = decoder.uint8();
		// Wraps at 8 bits, like the block checksums: 160 gives (0x65 + 0xA0) & 0xFF = 0x05.
		int discardCountChecksumCalc = (CHECKSUM_MAGIC_NUMBER + discardCount + (discardCount >> 8)) & 0xFF;
		
		// Because the whole count is added before masking, 300 (0x012C) gives (0x65 + 0x12C +
		// 0x01) & 0xFF = 0x92, the same as seed + low byte + high byte. A mismatch keeps every
		// surviving sample instead of trusting the count.
		if (discardCountChecksumCalc != discardCountChecksumRcvd) {
			discardCount = 0;
			L.e("decode discardCount checksum failed rcvd=", discardCountChecksumRcvd, "calc=", discardCountChecksumCalc);
		}

		L.i("decode discardCount", discardCount);
		
		// The count applies to samples that passed their block checksums, and only when fewer than
		// all would go: 120 samples with a count of 20 keep the first 100, while a count of 120 or
		// more keeps all.
		if (discardCount > 0 && datums.size() > discardCount) {
			datums = new ArrayList<ActivityDownload.ActivitySample>(datums.subList(0, datums.size() - discardCount));
			L.w("decode discarding", discardCount, "datums from end of session");
		}
		
		return new TXCP_Activity(summary, datums);
	}

}
