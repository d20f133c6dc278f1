/*
 * Decodes a downloaded activity buffer into a summary plus a list of timed heart-rate and cadence
 * samples, and holds the result as an immutable Activity. decode reads a format byte and a
 * TXCP_Summary, then checks a CRC-16 over those header bytes. It then reads a recording mode and
 * interval and walks blocks of up to 50 three-byte samples, each block closed by a one-byte
 * additive checksum. A footer holding a discard count ends the buffer. A summary exception, a
 * header CRC mismatch or a nonzero recording mode make decode return null, samples from blocks
 * whose checksum fails are dropped, and the footer count trims samples from the end.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityDownload.Activity;
import com.ralrevio.connector.capabilities.ActivityDownload.ActivitySample;
import com.ralrevio.connector.capabilities.ActivityDownload.ActivitySummary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An activity (summary and samples)
 */
public class TXCP_Activity implements Activity {
	
    private static final Logger log = new Logger("TXCP_Activity");
	
	// =======================================================================================
	// Data
	// =======================================================================================

    private final ActivitySummary				summary;
    /**
     * Wrapped unmodifiable by the constructor, so callers of getActivitySamples cannot change it;
     * samples are in decode order, so their times never decrease.
     */
    private final List<ActivitySample>   		samples;
	
	// =======================================================================================
	// sample
	// =======================================================================================

	public static class TXCP_Datum implements ActivitySample {
		
		private final long		timeMs;
		private final int 		heartrateBpm;
		private final int 		cadenceRpm;
		
		/**
		 * Set from bit 0 of the sample's flags byte; the other flag bits are not kept.
		 */
		private final boolean 	doubleTap;

		public boolean hasDoubleTap() {
            return this.doubleTap;
        }

		public TXCP_Datum(long timeMs, int heartrateBpm, int cadenceRpm, boolean hasDoubleTap) {
			this.timeMs = timeMs;
			this.heartrateBpm = heartrateBpm;
			this.cadenceRpm = cadenceRpm;
			this.doubleTap = hasDoubleTap;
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
			return "Datum [timeMs=" + timeMs + ", heartrateBpm="
					+ heartrateBpm + ", cadenceRpm=" + cadenceRpm
					+ ", hasDoubleTap=" + doubleTap + "]";
		}
	}
	
	// =======================================================================================
	// Construction
	// =======================================================================================
	
	private TXCP_Activity(ActivitySummary summary, List<ActivitySample> samples) {
		this.summary = summary;
		// Wraps rather than copies the list, so the list passed in must not be changed afterwards;
		// decode passes a list it no longer touches.
		this.samples = Collections.unmodifiableList(samples);
	}
	
	// =======================================================================================
	// Activity Impl
	// =======================================================================================
	
    @Override
	public ActivitySummary getActivitySummary() {
		return summary;
	}

	@Override
	public List<ActivitySample> getActivitySamples() {
		return samples;
	}

	// =======================================================================================
	// Misc
	// =======================================================================================

	@Override
    public String toString() {
        // Needs a non-null summary, and prints only its start time and the sample count, not the
        // samples themselves.
        return "TXCP_Activity [summary=" + summary.getStartTime() + ", datums=" + samples.size() + "]";
    }
	
	// =======================================================================================
	// decode
	// =======================================================================================
	
	public static TXCP_Activity decode(ActivitySummary expSummary, byte[] data) {
		Decoder decoder = new Decoder(data);
		
		// Kept so the header length can be measured as the bytes taken by the format byte and the
		// summary together.
		int startPosition = decoder.position();
		
		int summaryFormat = decoder.uint8();
		log.i("decode summaryFormat", summaryFormat);

		TXCP_Summary summary;
		
		try {
			// Advances the decoder past the summary fields; the CRC check below covers exactly the
			// bytes consumed up to here.
			summary = TXCP_Summary.decodeSessionSummaryInfo(summaryFormat, decoder);
			log.i("decode summary", summary);
		} catch (Exception e) {
			log.e("decode failed to parse TXCP_Summary");
			e.printStackTrace();
			return null;
		}
		
        int summaryHeaderLen = decoder.position() - startPosition;
        log.d("decode summaryHeaderLen", summaryHeaderLen);

        // The CRC follows the header it protects, so it is read first and compared as an unsigned
        // 16-bit value, hence the & 0xFFFF on the computed CRC.
        final int summmaryHeaderChecksumRead = decoder.uint16();
        byte[] summaryHeaderBytes = decoder.copyRange(0, summaryHeaderLen);         	        
        log.d("decode summaryHeaderData", Arrays.toString(summaryHeaderBytes));

        int summmaryHeaderChecksumCalc = Decode.crc16(summaryHeaderBytes) & 0xFFFF;

        if (summmaryHeaderChecksumRead != summmaryHeaderChecksumCalc) {
            log.e("decode summaryHeaderData CRC failed rcvd=", summmaryHeaderChecksumRead, "calc=", summmaryHeaderChecksumCalc);
            return null;
        }

        int recordingMode = decoder.uint8();
        log.d("decode recordingScheme", recordingMode);

        // Only mode 0, three bytes per sample, is decoded; any other mode rejects the whole
        // buffer.
        if (recordingMode != 0) {
            log.e("decode unexpected recordingScheme", recordingMode);
        	return null;
        }
        
        int recordingIntervalSeconds = decoder.uint8();
        log.d("decode recordingIntervalSec", recordingIntervalSeconds);
        
        // Sample times start at the summary start and advance by the interval per sample, e.g.
        // start 1000 s with interval 2 gives 1000000 ms, 1002000 ms, 1004000 ms.
        long unpackedDatumTimeSeconds = (long) summary.getStartTime().asSecondsSinceRef();
        log.d("decode startTimeSec", unpackedDatumTimeSeconds);
        
        List<ActivitySample> unpackedDatums = new ArrayList<ActivitySample>();
        
        // The trailing footer is a 16-bit discard count plus a one-byte checksum, so the last
        // three bytes are never parsed as samples.
        final int datumFooterDataLen = 3;
        
        // Each pass decodes one block: samples until 50 are read or one byte is left before the
        // footer, then that byte is read as the block checksum.
        while (decoder.remaining() > datumFooterDataLen) {
        	
        	List<ActivitySample> blockDatums = new ArrayList<ActivitySample>();
        	long datumsUnpacked = 0;
            
            int blockStart = decoder.position();

            //! unpack datums
            while (true) {
                // With exactly one byte left it must be the block checksum, so the block ends;
                // with none left there is no room for a checksum and the buffer is rejected.
                int bytesLeftBeforeDataFooter = decoder.remaining() - datumFooterDataLen;
                if (bytesLeftBeforeDataFooter < 1) {
                    log.e("decode zero or negative bytesLeftBeforeDataFooter");
                    return null;
                } else if (bytesLeftBeforeDataFooter == 1) {
                    log.d("decode 1 bytesLeftBeforeDataFooter get outta here");
                    //! there is some excess data... stop processing 
                    break;
                }

                TXCP_Datum unpackedDatum = null;
                
                if (recordingMode != 0) {
                    log.e("decode recordingScheme is not supported");
                    return null;
                } else { //! 0 standard                	
                    int flags = decoder.uint8();
                    int heartrateBpm = decoder.uint8();
                    int cadenceRpm = decoder.uint8();
                    
                    long datumTimeMs = unpackedDatumTimeSeconds * 1000L;

                    unpackedDatum = new TXCP_Datum(datumTimeMs, heartrateBpm, cadenceRpm, (flags & 0x01) > 0);
                    
                    // Time advances even for samples in blocks later dropped by their checksum, so
                    // a bad block leaves a time gap instead of shifting later samples earlier.
                    unpackedDatumTimeSeconds += recordingIntervalSeconds;
                }
                
                blockDatums.add(unpackedDatum);
                
                ++datumsUnpacked;
                
                // Blocks hold at most 50 samples, 150 bytes in mode 0, before their checksum byte.
                if (datumsUnpacked >= 50) { 
                    log.i("decode datumsUnpacked", datumsUnpacked, "block done");
                    break;
                }
            }
            
            int blockEnd = decoder.position();

            // The block checksum is 0x65 plus every sample byte of the block, kept to 8 bits; e.g.
            // one sample 01 3C 50 gives 0x65 + 0x8D = 0xF2.
            int blockChecksumCalc = 0x65; //! seed

            for (int i=blockStart; i<blockEnd; i++) {
        		// The array bytes are signed, but since only the low 8 bits of the sum are kept
        		// the result equals the sum of the unsigned bytes.
        		int value = decoder.data()[i];
                blockChecksumCalc += value;
            }
            blockChecksumCalc &= 0xFF; //! truncate to uint8
            
            int blockChecksumRcvd = decoder.uint8();

            // Samples join the result only after their block checksum matches, so a corrupt block
            // is lost as a whole while decoding goes on with the next block.
            if (blockChecksumCalc == blockChecksumRcvd) {
                //! good block
                for (ActivitySample ps : blockDatums) {
                	unpackedDatums.add(ps);
                }
            } else {
                log.e("decode block checksum failed rcvd=", blockChecksumRcvd, "calc", blockChecksumCalc);
            }
        }

        int lastFooterRcvd = decoder.uint16();
        int lastFooterChecksumRcvd = decoder.uint8();
        // The footer checksum is 0x65 plus the count's low and high bytes, truncated: a count of
        // 0x0102 gives 0x65 + 0x102 + 0x01 = 0x168, masked to 0x68, the same as 0x65 + 0x02 +
        // 0x01.
        int lastFooterChecksumCalc = (0x65 + (lastFooterRcvd + (lastFooterRcvd >> 8))) & 0xFF;
        if (lastFooterChecksumCalc != lastFooterChecksumRcvd) {
            // A count that fails its checksum is treated as zero, so no samples are trimmed.
            lastFooterRcvd = 0;//! discard the discard count
            log.e("decode discardCount checksum failed rcvd=", lastFooterChecksumRcvd, "calc=", lastFooterChecksumCalc);
        }
        
        final int lastFooterData = lastFooterRcvd;
        
        log.i("decode discardCount", lastFooterData);

        // Trims only when samples would remain: 120 samples with a count of 20 keep the first 100,
        // while a count of 120 or more keeps all of them.
        if (lastFooterData > 0 && unpackedDatums.size() > lastFooterData) {
            unpackedDatums = new ArrayList<ActivitySample>(unpackedDatums.subList(0, unpackedDatums.size() - lastFooterData));
            log.w("decode discarding", lastFooterData, "datums from end of session");
        }

        return new TXCP_Activity(summary, unpackedDatums);
	}

}
