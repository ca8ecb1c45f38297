/*
 * Stand-in for the Amazon Kinesis recorder (aws-android-sdk-kinesis, served in no version): only
 * what AnalyticsAmazon calls. It keeps records as files and delivers them to the log; there is no
 * AWS server here.
 */
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** Saves each record to a file in its directory until submitAllRecords delivers and removes it. */
public class KinesisRecorder {
	private static final String TAG = "AmazonKinesis";

	private final File directory;
	private long saved = 0;

	public KinesisRecorder(File directory, Regions region, AWSCredentialsProvider credentialsProvider) {
		this.directory = directory;
	}

	/** Writes the stream name and the data, one line each, to a new record file. */
	public synchronized void saveRecord(String data, String streamName) {
		File record = new File(directory, String.format("%019d-%d.record", System.nanoTime(), saved++));
		try {
			Files.write(record.toPath(), (streamName + "\n" + data).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new AmazonClientException("Could not save the record", e);
		}
	}

	public synchronized void submitAllRecords() {
		File[] records = directory.listFiles((dir, name) -> name.endsWith(".record"));
		Arrays.sort(records);
		for (File record : records) {
			try {
				String[] text = new String(Files.readAllBytes(record.toPath()),
						StandardCharsets.UTF_8).split("\n", 2);
				Log.i(TAG, "Submitted record to stream " + text[0] + ": " + text[1]);
			} catch (IOException e) {
				throw new AmazonClientException("Could not read the record", e);
			}
			record.delete();
		}
	}
}
