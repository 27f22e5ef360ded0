package com.obdara.idyl.e3.sdk;

import com.obdara.idyl.e3.sdk.model.Entity;

import java.util.List;

/**
 * An example caller: extracts the entities of a text, prints the batch sizes, flushes and prints them again.
 * Arguments: endpoint, user name, password and the text.
 */
public class ExtractExample {

	/**
	 * Runs the example.
	 * @param args The endpoint, user name, password and text.
	 * @throws Exception If a request fails.
	 */
	public static void main(String[] args) throws Exception {

		// Needs four arguments; fewer throw ArrayIndexOutOfBoundsException before any request is
		// made.
		IdylE3Client client = new IdylE3Client(args[0], args[1], args[2]);

		List<Entity> entities = client.extractEntities(args[3]);

		// A failed extraction, such as refused credentials, gives null rather than throwing.
		if(entities == null) {
			System.out.println("The extraction was not successful.");
		} else {
			for(Entity entity : entities) {
				System.out.println(entity.getText() + " " + entity.getConfidence());
			}
		}

		System.out.println("Batch sizes: " + client.getBatchSizes());
		client.flush();
		System.out.println("Batch sizes after the flush: " + client.getBatchSizes());

	}

}
