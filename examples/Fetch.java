import java.net.URI;

import browser.Browser;

/**
 * sends a GET to the URL, or a POST of FORM-DATA when it is given,
 * and prints the status code, the response header and the content
 * usage: java -cp target/classes examples/Fetch.java URL [FORM-DATA]
 */
public class Fetch {
	
	public static void main(String[] args) throws Exception{
		Browser browser=new Browser(10000,10000);
		int port=new URI(args[0]).getPort();
		// URI.getPort gives -1 when the URL names no port, and sendGET and sendPOST take the port
		// separately, so plain http falls back to 80.
		if(port==-1)port=80;
		int responsecode;
		if(args.length>1)responsecode=browser.sendPOST(args[0],port,false,false,args[1]);
		else responsecode=browser.sendGET(args[0],port,false,false);
		System.out.println(responsecode);
		browser.printHTTPHeader();
		browser.printHTTPContent();
		browser.close();
	}
}
