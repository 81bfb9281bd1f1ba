package kinesis;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the AWS Kinesis service that the log uploader sends to, which can't be reached
 * here. It keeps the records it receives per stream and refuses records for an empty stream name
 * or with empty keys.
 */
public class KinesisClient {

    private static final Map<String, List<String>> streams = new HashMap<>();

    private final String accessKey;
    private final String secretKey;

    public KinesisClient(String accessKey, String secretKey) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
    }

    // Puts all the records or, when refused, none.
    public void putRecords(String streamName, List<String> records) {
        if (TextUtils.isEmpty(streamName) || TextUtils.isEmpty(accessKey) || TextUtils.isEmpty(secretKey)) {
            throw new IllegalArgumentException("Kinesis refused the records: stream name or keys are empty");
        }
        synchronized (streams) {
            List<String> stream = streams.get(streamName);
            if (stream == null) {
                stream = new ArrayList<>();
                streams.put(streamName, stream);
            }
            // Adds the whole batch at once in this stub, while Kinesis PutRecords can fail single
            // records and report them in its response.
            stream.addAll(records);
        }
    }

    public static List<String> getRecords(String streamName) {
        synchronized (streams) {
            List<String> stream = streams.get(streamName);
            return stream == null ? new ArrayList<String>() : new ArrayList<>(stream);
        }
    }
}
