/*
 * Re-encodes an MP4 file's video track at a smaller resolution and writes it, together with the
 * source audio, to a new MP4 file. compressVideo runs one loop. A MediaExtractor reads samples,
 * and video samples go to a MediaCodec decoder that renders onto DecoderSurface. Each frame is
 * then drawn into EncoderSurface, the input surface of a MediaCodec encoder. Encoded video and raw
 * audio samples go to a MediaMuxer. The optional CompressListener is polled for cancellation and
 * told the progress on each pass. Every failure, including a video that is already small enough,
 * returns null and deletes any partial output.
 */
package com.qihoo.flexcloud.core.util;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Environment;
import android.util.Log;

import com.qihoo.flexcloud.core.common.AppLog;

import java.io.File;
import java.nio.ByteBuffer;

@SuppressLint("NewApi")
public class VideoCompressor {

	/**
	 * isCancelled is checked once per loop pass; returning true aborts the compression, which then
	 * returns null.
	 */
	public static interface CompressListener {
		public void onProgress(int progress);
		public boolean isCancelled();
	}
	
	/**
	 * destDir is used as the full output file path, not as a directory. Returns that file on
	 * success, otherwise null.
	 */
	public static File compressVideo(String filePath, String destDir, int maxSite, CompressListener listener) {
		long availableSpace = 0;
		long needSpace = 0;
		try {
			availableSpace = Environment.getExternalStorageDirectory().getFreeSpace();
			File file = new File(filePath);
			// Needs 20% of the source size free on external storage, e.g. 20 MB for a 100 MB file.
			// A free space of 0 or a failed lookup skips the check.
			needSpace = (long) (file.length() * 0.2);
		} catch (Exception e) {
			
		}
		if (availableSpace > 0 && availableSpace < needSpace) return null;
		// Only files with an mp4 extension, in any letter case, are accepted.
		if ("mp4".compareToIgnoreCase(FileUtils.getExtension(filePath)) != 0) return null;
		
		File destFile = null;
		int videoWidth = 0;
		int videoHeight = 0;
		int rotation = 0;
		long duration = 0;
    	int videoIndex = -1, audioIndex = -1;
    	int outVideoIndex = -1, outAudioIndex = -1;
		
		MediaExtractor extractor = new MediaExtractor();
    	MediaMuxer muxer = null;
    	
		EncoderSurface encoderSurface = null;
		DecoderSurface decoderSurface = null;
		
    	MediaFormat decInputFormat = null;
    	MediaCodec decoder = null, encoder = null;
    	
    	try {
    		// create muxer
    		extractor.setDataSource(filePath);
    		muxer = new MediaMuxer(destDir, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    		// select all tracks, remember the video format and add the audio track to the muxer
    		String mime = null;
    		int trackCount = extractor.getTrackCount();
    		for (int i = 0; i < trackCount; i++) {
    			// Every track is selected so that samples of all kinds come from one
    			// readSampleData stream, in the extractor's order.
    			extractor.selectTrack(i);
    			MediaFormat format = extractor.getTrackFormat(i);
    			String trackMime = format.getString(MediaFormat.KEY_MIME);
    			if (trackMime.startsWith("video/")) {
    				videoIndex = i;
    				decInputFormat = format;
    				mime = trackMime;
    				try {
						duration = format.getLong(MediaFormat.KEY_DURATION);
						// A missing duration or rotation is only logged. Duration 0 turns off
						// progress reports, and rotation stays 0.
						rotation = format.getInteger(MediaFormat.KEY_ROTATION);
    				} catch (Exception e) {
    					AppLog.logToFile("uploaderd", "video compress " + e);
    				}
    				videoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
    				videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
    				muxer.setOrientationHint(rotation);
    			} else if (trackMime.startsWith("audio/")) {
    				audioIndex = i;
    				// Audio tracks are added before the muxer starts, since MediaMuxer accepts no
    				// new tracks after start. With several audio tracks, only the last index is
    				// kept.
    				outAudioIndex = muxer.addTrack(format);
    			}
    		}

    		// create encoder
    		encoder = MediaCodec.createEncoderByType(mime);
    		// The encoder uses the source video's MIME type, so only size and bit rate change.
    		// With no video track, mime is null, creating the codec throws, and the method returns
    		// null.
    		if (encoder != null) {
    			// If the shorter side is already at most maxSite there is nothing to shrink; the
    			// exception ends in a null return.
    			if (Math.min(videoWidth, videoHeight) <= maxSite) {
    				throw new RuntimeException("Video not need compress!");
    			}
				
				int width, height;
				
				if (videoWidth > 0 && videoHeight > 0) {
					// scale so that the shorter side becomes maxSite
					double ratio = (double) videoHeight / videoWidth;
					// Sizes are scaled so the shorter side equals maxSite. For 1920x1080 with
					// maxSite 720, the ratio 0.5625 gives height 405, which is below 720, so width
					// = 720 / 0.5625 = 1280 and height = 720.
					height = (int) (maxSite * ratio);
					if (height < maxSite) {
						width = (int) (maxSite / ratio);
						height = maxSite;
					} else {
						width = maxSite;
					}
					
					// Odd dimensions are rounded up to even values, which YUV 4:2:0 encoders need.
					if (height % 2 != 0) height++;
					if (width % 2 != 0) width++;
				} else {
					width = 540;
					height = 960;
				}
				
				MediaFormat encInputFormat = MediaFormat.createVideoFormat(mime, width, height);
				encInputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
				// The bit rate is 0.15 bits per pixel per frame at 15 fps, e.g. 1280x720 gives
				// 2,073,600 bit/s.
				encInputFormat.setInteger(MediaFormat.KEY_BIT_RATE, (int)(width * height * 15 * 0.15));
				encInputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 15);
				// Requests a key frame every 10 seconds.
				encInputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);
				encoder.configure(encInputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
				// Frames reach the encoder through its input surface rather than through input
				// buffers, as COLOR_FormatSurface requires; the surface must be created after
				// configure and before start.
				encoderSurface = new EncoderSurface(encoder.createInputSurface());
				encoderSurface.makeCurrent();
				encoder.start();
    		} else throw new RuntimeException("Create Encoder failed!");
			// create decoder
			decoder = MediaCodec.createDecoderByType(mime);
			if (decoder != null) {
				decoderSurface = new DecoderSurface();
				// The rotation is carried by the muxer's orientation hint, so the decoder is told
				// rotation 0 and frames are re-encoded in their stored orientation.
				decInputFormat.setInteger(MediaFormat.KEY_ROTATION, 0);
				// Decoded frames are rendered onto the DecoderSurface's Surface instead of being
				// copied out into output buffers.
				decoder.configure(decInputFormat, decoderSurface.getSurface(), null, 0);
				decoder.start();
			} else throw new RuntimeException("Create Decoder failed!");
    	
	    	// feed samples to the decoder, render its frames into the encoder and write the output to the muxer
	    	boolean muxerStarted = false, isEncoderEOS = false, isDecoderEOS = false, isInputEOSQueued = false;
	    	MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
	        ByteBuffer[] encOutputBuffers = encoder.getOutputBuffers();
	        while (!isEncoderEOS) {
	        	if (listener != null && listener.isCancelled()) throw new RuntimeException("User cancel!");
	            // Each pass reads exactly one sample into a newly allocated 3 MB buffer.
	            ByteBuffer buffer = ByteBuffer.allocate(3 * 1024 * 1024);
	            int chunkSize = extractor.readSampleData(buffer, 0);
	            // readSampleData returns a negative size once every sample has been read. The size
	            // is set to 0 so that an empty end-of-stream buffer can be queued.
	            if (chunkSize < 0) {
	                Log.d("uploaderd", "saw input EOS. Stopping playback");
	                chunkSize = 0;
	                isDecoderEOS = true;
	            }
	            
	            long presentationTimeUs = extractor.getSampleTime();
	            if (listener != null && duration > 0) {
	            	// Progress is the sample time as a share of the duration, e.g. 30 s into a 120
	            	// s video gives 25, capped at 100.
	            	int progress = (int) (presentationTimeUs / (double) duration * 100);
	            	if (progress > 100) progress = 100;
	            	listener.onProgress(progress);
	            }
	            // After the end of input, the track is forced to the video index so the
	            // end-of-stream flag reaches the decoder even though no sample remains.
	            int trackIndex = isDecoderEOS ? videoIndex : extractor.getSampleTrackIndex();
	            boolean sampleConsumed = true;
	            
	            if (trackIndex == videoIndex) {
	            	// If no decoder input buffer frees up within 10 ms, this video sample is
	            	// kept and read again, as the extractor does not advance.
	            	if (!isInputEOSQueued) {
	            	int index = decoder.dequeueInputBuffer(10000);
	            	if (index >= 0) {
	                    ByteBuffer inputBuffer = decoder.getInputBuffers()[index];
	                    byte[] bytes = new byte[chunkSize];
	                    buffer.get(bytes, 0, chunkSize);
	                    inputBuffer.put(bytes);
	                    decoder.queueInputBuffer(index, 0, chunkSize, presentationTimeUs, isDecoderEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
	                    // The end-of-stream buffer is queued only once; after that, each pass only
	                    // drains output.
	                    isInputEOSQueued = isDecoderEOS;
	            	} else {
	            		sampleConsumed = false;
	            	}
	            	}
	            } else if (trackIndex == audioIndex) {
	        		// Audio is muxed only after the muxer has started, which waits for the
	        		// encoder's output format. Audio samples read before that point are passed
	        		// over.
	        		if (muxerStarted) {
		                info.offset = 0;
		                info.size = chunkSize;
		                info.presentationTimeUs = presentationTimeUs;
		                info.flags = extractor.getSampleFlags();
		                muxer.writeSampleData(outAudioIndex, buffer, info);
	        		}
	            }
	
	            // The extractor stays on a video sample the decoder could not take, and it is
	            // never advanced past the end of input.
	            if (!isDecoderEOS && sampleConsumed) extractor.advance();
	            
	            // Audio passes skip the drain loop, so codec output is drained only after passes
	            // that are not audio.
	            if (trackIndex == audioIndex) continue;
	            
	            boolean decoderOutputAvailable = true, encoderOutputAvailable = true;
	            // Alternates between the two codecs. The encoder is drained until it reports
	            // INFO_TRY_AGAIN_LATER, and only then is one decoder output handled, which may
	            // give the encoder new input. The loop ends once both have reported no output.
	            while (decoderOutputAvailable || encoderOutputAvailable) {
	                int encoderStatus = encoder.dequeueOutputBuffer(info, 10000);
	                if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
	                	encoderOutputAvailable = false;
	                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
	                	encOutputBuffers = encoder.getOutputBuffers();
	                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
	                	// The video track is added when the encoder reports its real output
	                	// format, which includes the codec-specific data. The muxer can start only
	                	// then, after the audio tracks were added earlier.
	                	outVideoIndex = muxer.addTrack(encoder.getOutputFormat());
	                	muxer.start();
	                	muxerStarted = true;
	                } else if (encoderStatus >= 0) {
	                	ByteBuffer encOutBuffer = encOutputBuffers[encoderStatus];
	                	// Zero-size buffers, such as a bare end-of-stream marker, are released
	                	// without being written.
	                	if (info.size != 0) {
	                		encOutBuffer.position(info.offset);
	                		encOutBuffer.limit(info.offset + info.size);
	                		muxer.writeSampleData(outVideoIndex, encOutBuffer, info);
	                	}
	                	// An end-of-stream flag here ends the outer loop once the inner drain has
	                	// finished.
	                	isEncoderEOS = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
	                	encoder.releaseOutputBuffer(encoderStatus, false);
	                }
	                // While the encoder still yields or changes output, it keeps being drained
	                // before the decoder is polled.
	                if (encoderStatus != MediaCodec.INFO_TRY_AGAIN_LATER) continue;
	                
	                int outputBufferId = decoder.dequeueOutputBuffer(info, 10000);
	                if (outputBufferId == MediaCodec.INFO_TRY_AGAIN_LATER) {
	                	decoderOutputAvailable = false;
	                } else if (outputBufferId == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
	                	
	                } else if (outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
	                	decoder.getOutputFormat();
	                } else if (outputBufferId >= 0) {
	                	// Releasing with render set to true sends the frame to the decoder's
	                	// surface. DecoderSurface then waits for the frame, draws it onto the
	                	// encoder's surface, and submits it with its time converted from
	                	// microseconds to nanoseconds.
	                	boolean doRender = (info.size != 0);
	                	decoder.releaseOutputBuffer(outputBufferId, doRender);
	                	if (doRender) {
	                		decoderSurface.awaitNewImage();
	                		decoderSurface.drawImage();
	                		encoderSurface.setPresentationTime(info.presentationTimeUs * 1000);
	                		encoderSurface.swapBuffers();
	                	}
	                	// The decoder's end of stream is passed on with signalEndOfInputStream,
	                	// because a surface-fed encoder takes no flagged input buffer.
	                	if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
	                		encoder.signalEndOfInputStream();
	                	}
	                }
	            }
	        }
	        
			// Reached only after the encoder's end of stream. A null destFile tells the finally
			// block that compression failed.
			destFile = new File(destDir);
    	} catch (Throwable e) {
    		e.printStackTrace();
    		AppLog.logToFile("uploaderd", "video compress " + e);
    		return null;
    	} finally {
    		// Codecs, surfaces, extractor and muxer are released whether or not compression
    		// succeeded.
    		if (decoderSurface != null) decoderSurface.release();
    		if (encoderSurface != null) encoderSurface.release();
    		if (encoder != null) {
            	encoder.stop();
            	encoder.release();
    		}
            if (decoder != null) {
            	decoder.stop();
            	decoder.release();
            }
    		if (extractor != null) extractor.release();
    		if (muxer != null) muxer.release();
    		// On any failure, the partly written file at destDir is removed.
    		if (destFile == null) {
    			try {
    	    		File outFile = new File(destDir);
    	    		if (outFile.exists()) outFile.delete();
        		} catch (Exception e) {
        			
        		}
    		}
    	}

		return destFile;
	}

}
