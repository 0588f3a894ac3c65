/*
 * Stand-in for the Amber configuration centre host (Amber can't be had here). It starts the consumer service,
 * then reads file paths from standard input and pushes each file to the listeners (META-INF/services) whose
 * @AmberUpdate value, a {system property} or a file name, has the same file name.
 */
package com.ai.aif.amber;

import com.ai.aif.amber.anno.AmberUpdate;
import com.ai.aif.amber.core.intf.IAmbUpListener;
import com.ai.aif.msgframe.consumer.MfConsumerClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AmberStandIn {

	private static final Logger log = LoggerFactory.getLogger(AmberStandIn.class);

	public static void main(String[] args) throws Exception {
		MfConsumerClient.main(args);
		List<IAmbUpListener> listeners = new ArrayList<IAmbUpListener>();
		for (IAmbUpListener listener : ServiceLoader.load(IAmbUpListener.class)) {
			listeners.add(listener);
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String path; null != (path = in.readLine());) {
			File file = new File(path.trim());
			for (IAmbUpListener listener : listeners) {
				String name = listener.getClass().getAnnotation(AmberUpdate.class).value();
				if (name.startsWith("{")) {
					name = System.getProperty(name.substring(1, name.length() - 1), name);
				}
				if (new File(name).getName().equals(file.getName())) {
					log.info("Pushing {} to {}", file, listener.getClass().getName());
					try (InputStream stream = new FileInputStream(file)) {
						listener.reload(stream);
					} catch (Exception e) {
						log.error("Push failed: " + file, e);
					}
				}
			}
		}
	}
}
