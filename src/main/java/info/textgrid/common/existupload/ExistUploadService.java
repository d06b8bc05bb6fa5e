/*
 * JAX-RS resource that takes PUT and DELETE on /rest/{collection}/{document} and passes them
 * through ExistClients to all configured back ends. Each request is first written as a one-line
 * record file under /tmp/existUpload, named from the current millis and the document with a .put
 * or .delete suffix. For PUT, the body is also saved to a file whose name ExistClients.put opens.
 * These files are removed only on success, so a failed request leaves its record on disk. The GET
 * routes only echo the path or report connection status.
 */
package info.textgrid.common.existupload;

import info.textgrid.utils.httpclient.TGHttpConnection;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExistUploadService {

	@Context
	HttpHeaders requestHeaders;

	private Log log = LogFactory.getLog(ExistUploadService.class);
	private ExistClients existClients;

	public ExistUploadService(List<IExistUpload> clients)
			throws MalformedURLException {
		super();
		this.existClients = new ExistClients(clients);
	}

	@GET
	@Path("/")
	@Produces(MediaType.TEXT_PLAIN)
	public Response info() {
		return Response.ok("exist upload here. - 09.05.2011").build();
	}

	@PUT
	@Path("/rest/{collection:.+}/{document}")
	public Response put(@PathParam("collection") String collection,
			@PathParam("document") String document,
			@HeaderParam(value = "Authorization") String auth,
			InputStream input) {
		log.debug("put doc: " + document + " to " + collection);

		log.debug("auth: " + (auth == null ? "none" : "given"));

		// mkdir creates only the last directory. Its false result when the directory already
		// exists is ignored.
		File dir = new File("/tmp/existUpload");
		dir.mkdir();
		
		//write the incoming InputStream (input) to a temp file and pass it to the ExistClients-"put"-method as a filename. 
		String filename = "/tmp/existUpload/" + System.currentTimeMillis() + "-" + document;
		// Rejects a document name whose path would resolve anywhere other than directly inside
		// dir, and answers 400.
		if (!isInsideDir(dir, filename)) {
			log.error("invalid document name: " + document);
			return Response.status(Response.Status.BAD_REQUEST).build();
		}
		String rfilename= filename + ".put";
		// Create file 
		try {
			// A failure writing the record file is only printed, and the upload still goes on.
			FileWriter fstream = new FileWriter(rfilename);
			BufferedWriter out = new BufferedWriter(fstream);
			out.write("PUT /" + collection + "/" + document);
			//Close the output stream
			out.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		// Copies the request body to the temp file in 8 KB chunks. The finally block closes the
		// file on every path.
		byte[] buffer = new byte[8192];
		OutputStream output = null;
		try {
		output = new FileOutputStream(filename);
		for (int bytesRead; (bytesRead = input.read(buffer)) != -1;) {
			output.write(buffer, 0, bytesRead);
		}

	} catch (FileNotFoundException e) {
		
		e.printStackTrace();
		return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
	} catch (IOException e) {
		e.printStackTrace();
		return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
	}
	finally {
		try {
			if (output != null)
				output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
		
		//send all put-requests to the clients.
		Integer res = existClients.put(collection, document, filename, auth);
	         // res is 201 only when all clients accepted the document. Any other code (500 for an
	         // unreadable temp file, or the first failing client's status) is returned unchanged,
	         // and both temp files are kept.
	         if ( res ==  201) {
	             log.info("PUT success, deleting incoming request temp fules: "+ filename + "and "+ rfilename);
	             //> delete put and request file
	             boolean deleted = new File(filename).delete();
	             if(!deleted) {
	                 log.error("error deleting " +  filename );
	             }
	             deleted = new File(rfilename).delete();
	             if(!deleted) {
	                 log.error("error deleting " +  rfilename );
	             } 
	          }
		return Response.status(res).build();
	}

	@DELETE
	@Path("/rest/{collection:.+}/{document}")
	public Response delete(@PathParam("collection") String collection,
			@PathParam("document") String document,
			@HeaderParam(value = "Authorization") String auth) {
		
		//write the request to a file in tempfolder
		String filename = "/tmp/existUpload/" + System.currentTimeMillis() + "-" + document;
		// Same path check as put, but this route does not create the directory.
		if (!isInsideDir(new File("/tmp/existUpload"), filename)) {
			log.error("invalid document name: " + document);
			return Response.status(Response.Status.BAD_REQUEST).build();
		}
		String rfilename= filename + ".delete";
		// Create file 
		try {
			FileWriter fstream = new FileWriter(rfilename);
			BufferedWriter out = new BufferedWriter(fstream);
			out.write("DELETE /" + collection + "/" + document);
			//Close the output stream
			out.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		log.debug("delete doc: " + document + " from " + collection);
		
		//all delete requests go to the clients
		HashMap<String,Integer> resCodes = existClients.delete(collection, document, auth);
		// Any entry means at least one back end failed. The reply is then 404 whatever the real
		// codes were, and the body has one line per endpoint, such as "endpointA failed with 500".
		if (resCodes.size() > 0) {
			String responseString = "";
			for(Map.Entry<String, Integer> entry : resCodes.entrySet()) {
				if( entry.getValue() != 200 )
					responseString += entry.getKey() + " failed with " + entry.getValue() + "\n";
			}
			log.debug(responseString);
			return Response.status(Response.Status.NOT_FOUND).entity(responseString).build();
		} else {
			//Everything's fine >> delete the request file
            log.info("DELETE success, deleting incoming requests: "+ filename + "and "+ rfilename);
            // DELETE writes only the record file, so only that file is removed.
            boolean deleted = new File(rfilename).delete();
            if(!deleted) {
                log.error("error deleting " +  rfilename );
            } 
			return Response.ok("path " + document).build();
		}
			
	}

	/**
	 * Compares canonical paths, so ".." parts and symbolic links are resolved before checking. The
	 * file must start with dir plus a separator and have dir as its direct parent, so files in
	 * subdirectories fail. An IOException from canonicalization counts as outside.
	 */
	private static boolean isInsideDir(File dir, String filename) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			File file = new File(filename);
			return file.getCanonicalPath().startsWith(base)
					&& file.getParentFile().getCanonicalPath().equals(dir.getCanonicalPath());
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Does not fetch anything; it answers 200 with "path " and the document name.
	 */
	@GET
	@Path("/rest/{collection:.+}/{document}")
	public Response get(@PathParam("collection") String collection,
			@PathParam("document") String document) {
		log.debug("get doc: " + document + " from " + collection);
		return Response.ok("path " + document).build();
	}
	
	@GET
	@Path("/cmstat")
	@Produces(MediaType.TEXT_PLAIN)
	public Response getConManStat() {
		// Fixed list of hosts whose connection statistics TGHttpConnection formats as the
		// plain-text reply.
		String routes[]	= {	"ws3.example",
							"203.0.113.85",
							"dbserv.example",
							"203.0.113.76",
							"dbserv.example:8087",
							"203.0.113.76:8087",
							"dbserv.example:8088",
							"203.0.113.76:8088"
						};		
		String cmstats = TGHttpConnection.generateInfoString(routes);
		return Response.ok(cmstats).build();
	}
}
