package ru.brirerio.rmt.env.utils;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Build;
import android.support.v7.preference.Preference;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

import ru.brirerio.rmt.env.R;

/**
 * Common helpers: storage open mode, preference rows, recorder codec / format lists.
 */
public class Utils {

    public enum ModeWorkStorage {
        OnlyRead,
        WriteAndRead
    }

    /**
     * All preference rows of the app share one layout.
     */
    public static void setLayoutResource(Context context, Preference preference, AttributeSet attrs) {
        preference.setLayoutResource(R.layout.pref_row);
    }

    // Audio encoders supported on this device: labels and MediaRecorder.AudioEncoder values in step
    private static void fillCodecs(List<String> labels, List<Integer> values) {
        labels.add("AMR_NB");  values.add(MediaRecorder.AudioEncoder.AMR_NB);
        labels.add("AMR_WB");  values.add(MediaRecorder.AudioEncoder.AMR_WB);
        labels.add("AAC");     values.add(MediaRecorder.AudioEncoder.AAC);
        labels.add("HE_AAC");  values.add(MediaRecorder.AudioEncoder.HE_AAC);
        labels.add("AAC_ELD"); values.add(MediaRecorder.AudioEncoder.AAC_ELD);
        labels.add("VORBIS");  values.add(MediaRecorder.AudioEncoder.VORBIS);
        if (Build.VERSION.SDK_INT >= 29) {
            labels.add("OPUS"); values.add(MediaRecorder.AudioEncoder.OPUS);
        }
    }

    // Output formats supported on this device: labels and MediaRecorder.OutputFormat values in step
    private static void fillOutputFormats(List<String> labels, List<Integer> values) {
        labels.add("THREE_GPP"); values.add(MediaRecorder.OutputFormat.THREE_GPP);
        labels.add("MPEG_4");    values.add(MediaRecorder.OutputFormat.MPEG_4);
        labels.add("AMR_NB");    values.add(MediaRecorder.OutputFormat.AMR_NB);
        labels.add("AMR_WB");    values.add(MediaRecorder.OutputFormat.AMR_WB);
        labels.add("AAC_ADTS");  values.add(MediaRecorder.OutputFormat.AAC_ADTS);
        if (Build.VERSION.SDK_INT >= 26) {
            labels.add("MPEG_2_TS"); values.add(MediaRecorder.OutputFormat.MPEG_2_TS);
        }
        labels.add("WEBM");      values.add(MediaRecorder.OutputFormat.WEBM);
        if (Build.VERSION.SDK_INT >= 29) {
            labels.add("OGG"); values.add(MediaRecorder.OutputFormat.OGG);
        }
    }

    private static String join(String first, List<?> items) {
        StringBuilder sb = new StringBuilder(String.valueOf(first));
        for (Object item : items)
            sb.append(',').append(item);
        return sb.toString();
    }

    /**
     * "defaultLabel,AMR_NB,AMR_WB,..." : labels of the supported audio encoders.
     */
    public static String generateSupportCodec(String defaultLabel) {
        List<String> labels = new ArrayList<>();
        fillCodecs(labels, new ArrayList<Integer>());
        return join(defaultLabel, labels);
    }

    /**
     * "defaultValue,1,2,..." : values of the supported audio encoders, in step with the labels.
     */
    public static String generateSupportCodec(int defaultValue) {
        List<Integer> values = new ArrayList<>();
        fillCodecs(new ArrayList<String>(), values);
        return join(String.valueOf(defaultValue), values);
    }

    /**
     * "defaultLabel,THREE_GPP,MPEG_4,..." : labels of the supported output formats.
     */
    public static String generateSupportOF(String defaultLabel) {
        List<String> labels = new ArrayList<>();
        fillOutputFormats(labels, new ArrayList<Integer>());
        return join(defaultLabel, labels);
    }

    /**
     * "defaultValue,1,2,..." : values of the supported output formats, in step with the labels.
     */
    public static String generateSupportOF(int defaultValue) {
        List<Integer> values = new ArrayList<>();
        fillOutputFormats(new ArrayList<String>(), values);
        return join(String.valueOf(defaultValue), values);
    }
}
