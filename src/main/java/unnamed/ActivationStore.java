/*
 * Reads pipe-separated activation lines from a UTF-8 file into a map keyed by product id, keeping
 * only entries whose fields parse and whose signature verifies, and appends newly saved valid
 * activations to the same file. findActivation answers only from that map, so it returns nothing
 * until load has run. save skips any product id already in the map, so load should run first for
 * entries already in the file to count as present.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

/**
 * Stores a collection of product activations in a file, one per line.
 */

public final class ActivationStore {
	
	private static final Logger log = Logger.getLogger("appLogger");
	private static final Logger msg = Logger.getLogger("msgLogger");
    
    //--------------------------------------------------------------------------
	
	private String filePath;
	/**
	 * Keyed by product id; during load a later line with the same id replaces the earlier entry,
	 * because put overwrites.
	 */
	private Map<String, Activation> activations = new HashMap<>();
	
	public ActivationStore(String filePath) {
        this.filePath = filePath;
    }
	
    //--------------------------------------------------------------------------
	
	@SneakyThrows
	public final void load() {
		BufferedReader reader = null;
		try {
            String line;
            // Read as UTF-8, the same encoding save writes with; a missing file raises
            // FileNotFoundException, which is caught below and leaves the map empty.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "UTF-8"));
			while ((line = reader.readLine()) != null) {
                // split takes a regex, so the pipe is escaped; trailing empty fields are dropped,
                // so "a|b|c|d|" yields four fields, not five.
                final String[] fields = line.split("\\|");
				// Four fields mean productId|variant|key|signature with no username; five put the
				// username between variant and key. Any other count is logged and skipped.
				switch (fields.length) {
                    default:
                        // Activation line malformed
                        log.warn("Ignoring activation entry - invalid format");
                        break;
                    case 4:
                    case 5:
                        final Activation activation = new Activation();
                        activation.productId = fields[0];
                        RobotModel model = RobotModel.forVariant(fields[1]);
                        if (model == null) {
                            log.warn("Ignoring activation entry - unknown model: " + activation.productId);
                            // continue moves straight to the next line; the entry is never added.
                            continue;
                        } else {
                            activation.model = model;
                        }
                        try {
                            if (fields.length == 4) {
                                activation.username = null;
                                activation.key = new LicenceKey(fields[2]);
                                activation.signature = fields[3];
                            } else {
                                activation.username = fields[2];
                                activation.key = new LicenceKey(fields[3]);
                                activation.signature = fields[4];
                            }
                            // Only entries whose signature verifies reach the map; the rest are
                            // logged by product id and dropped.
                            if (activation.isValid()) {
                                activations.put(activation.productId, activation);
                            } else {
                                log.warn("Ignoring activation entry - invalid signature: " + activation.productId);
                            }
                        } catch (IllegalArgumentException e) {
                            log.warn("Ignoring activation entry - invalid product key: " + activation.productId);
                        } catch (Exception e) {
                            log.warn("Ignoring activation entry - " + e.getMessage() + ": " + activation.productId);
                        }
                        break;
                }
            }
        } catch (FileNotFoundException e) {
            // nothing to load
        } finally {
            if (reader != null) {
                // Closing runs even when reading fails; an IOException from close escapes through
                // SneakyThrows.
                reader.close();
            }
        }
	}
    
    //--------------------------------------------------------------------------
	
	public final Activation findActivation(String productId) {
		// Returns null for ids not loaded, not yet saved, or dropped as invalid.
		return activations.get(productId);
	}
	
    //--------------------------------------------------------------------------
	
	public final void save(Activation activation) throws IOException {
		FileOutputStream stream = null;
		try {
			// An activation that fails verification is not written and not added, without any log
			// entry.
			if (activation.isValid()) {
				// An id already in the map is never written again, so the first saved activation
				// for an id stays.
				if (activations.get(activation.productId) == null) {
					// Opened in append mode, so earlier lines are kept.
					stream = new FileOutputStream(filePath, true);
					// Writes the five-field order that load reads: productId, variant, username,
					// key, signature.
					stream.write((activation.productId + "|" + activation.model.variant + "|" + activation.username + "|" + activation.key.toString() + "|" + activation.signature + "\n").getBytes("UTF-8"));
					// The map is updated only after the write succeeds, so a failed write leaves
					// the id free for a later save.
					activations.put(activation.productId, activation);
				}
			}
		} catch (Exception e) {
			// Any exception from the check or the write is logged here instead of being thrown to
			// the caller.
			log.warn("Not saving activation entry - invalid signature", e);
		} finally {
			if (stream != null) {
				try { stream.close();
				} catch (Exception e) { }
			}
		}
	}
}
