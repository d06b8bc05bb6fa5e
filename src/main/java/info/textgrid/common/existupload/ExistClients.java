/*
 * Sends one document write or delete to every configured IExistUpload back end. put reads a file
 * once into a buffered entity and sends it to the clients one after another, stopping at the first
 * one that does not return 201. delete runs one DeleteJob per client at the same time on a shared
 * thread pool and collects each failing client's endpoint with its status. Both paths use the same
 * clients list, and delete pairs results with clients by list position.
 */
package info.textgrid.common.existupload;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.InputStreamEntity;

public class ExistClients {
	private static Log log = LogFactory.getLog(ExistClients.class);
	
	private List<IExistUpload> clients;
	/**
	 * Cached pool that creates threads as delete submits jobs; it belongs to this instance and is
	 * reused across calls.
	 */
	private ExecutorService threadPool = Executors.newCachedThreadPool();
	
	public ExistClients(List<IExistUpload> clients) {
		this.clients = clients;
		log.info(clients.size() + " clients added");
		for (IExistUpload c : clients ) {
			log.info("implementor: " + c.getClass().getCanonicalName()
					+ " on endpoint "
					+ c.getEndpoint());
		}
	}
	
	/**
	 * Returns 500 when the file cannot be opened or buffered. Otherwise it returns the first
	 * non-201 status in list order, or 201 when all clients succeed or the list is empty. Clients
	 * earlier in the list keep the document even if a later one fails.
	 */
	public Integer put(String collection, String document, String filename, String authString ){
		BufferedHttpEntity bufEntity = null ;
		try {
				 InputStream xml;
				
				xml = new FileInputStream(filename);
			
			// Length -1 marks the content length as unknown. BufferedHttpEntity then reads the
			// whole stream into memory, so the same entity can be sent again to each client in the
			// loop.
			InputStreamEntity entity = new InputStreamEntity(xml, -1);			
			bufEntity = new BufferedHttpEntity(entity);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return 500;
		} catch (IOException e) {
			e.printStackTrace();
			return 500;
		}
		for (IExistUpload client : clients) {
			
			int res = client.putDocument(collection, document, bufEntity, authString );

			// Clients are called one after another, so any failure skips all later clients.
			if (res != 201) {
				log.error("Error putting " + collection + "/" + document
						+ " to " + client.getEndpoint());
				return res;
			}
		}
		return 201;
	}

	/**
	 * Binds one client to one put call so the call can be handed to the executor as a Callable.
	 */
	private class PutJob implements Callable<Integer>{

		private String collection;
		private String document;
		private HttpEntity entity;
		private String authString;
		private IExistUpload client;
		
		public PutJob(IExistUpload exup, String collection, 
				String document, HttpEntity entity, String authString) {
			super();
			this.collection = collection;
			this.document = document;
			this.entity = entity;
			this.authString = authString;
			this.client=exup;
		}

		@Override
		public Integer call() throws Exception {
			
			return client.putDocument(collection, document, entity, authString);
		
		}
		
	}
	/**
	 * Binds one client to one delete call; delete builds one of these per client for invokeAll.
	 */
	private class DeleteJob implements Callable<Integer>{

		private String collection;
		private String document;
		private String authString;
		private IExistUpload client;
		
		public DeleteJob(IExistUpload exup, String collection, 
				String document, String authString) {
			super();
			this.collection = collection;
			this.document = document;
			this.authString = authString;
			this.client=exup;
		}

		@Override
		public Integer call() throws Exception {
			return client.deleteDocument(collection, document, authString);
		}
		
	}	
	/**
	 * Returns an empty map when every client answers 200. Otherwise the map holds endpoint to
	 * status for the failures only. Example: with three clients where the second returns 404, the
	 * result is {endpoint2: 404}. Clients sharing an endpoint string share one key.
	 */
	public HashMap<String, Integer> delete(String collection, String document , String authString ) {
		
		boolean errorDelete = false;
		HashMap<String, Integer> resCodes = new HashMap<String, Integer>();

		ArrayList<Callable<Integer>> jobList = new ArrayList<Callable<Integer>>();
		
		for (IExistUpload c : clients) {
			
			jobList.add(new DeleteJob(c,collection, document, authString));
			
		}
		
		// Walks the clients in step with the futures, because invokeAll keeps the order of
		// jobList.
		int i = 0;
		try {
			List<Future<Integer>> resList = threadPool.invokeAll(jobList);
			// results are returned in the same order as the clients
			for ( Future<Integer> res : resList ) {
				IExistUpload client = clients.get(i++);
				// invokeAll has already waited for every job, so get returns at once or throws
				// ExecutionException for a job that threw.
				if ( res.get() != 200 ) {
					errorDelete = true;
					resCodes.put(client.getEndpoint(), res.get());
					log.error("Error deleting " + collection + "/" + document );
				}
			}
		} catch (InterruptedException e) {
			log.error("error executing putjob: " , e);
			errorDelete = true;
			resCodes.put(clients.get(i).getEndpoint(), 500);
		} catch (ExecutionException e) {
			log.error("error executing putjob: " , e);
			errorDelete = true;
			// i was advanced before get was called, so i - 1 is the client whose job threw.
			// Clients after it are not examined.
			resCodes.put(clients.get(i - 1).getEndpoint(), 500);
		}
		
		if (errorDelete) {
			return resCodes;
		}
		return new HashMap<String, Integer>( );
	}
}
