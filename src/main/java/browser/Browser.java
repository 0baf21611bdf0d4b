package browser;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.AbstractMap;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * A small HTTP/1.1 client over one raw socket that keeps a cookie string and the last response.
 * Each request overwrites the previous response's header, content and byte counts.
 */
public class Browser {
	
	/**
	 * Firefox 4.0
	 */
	public final static String UA_FIREFOX_V4 = "Mozilla/5.0 (Windows NT 6.1; rv:2.0.1) Gecko/20100101 Firefox/4.0.1";
	/**
	 * Firefox 3.6.16
	 */
	public final static String UA_FIREFOX_V3 = "Mozilla/5.0 (Windows; U; Windows NT 6.1; de; rv:1.9.2.16) Gecko/20110319 Firefox/3.6.16";
	/**
	 * Google Chrome 10
	 */
	public final static String UA_CHROME = "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US) AppleWebKit/534.16 (KHTML, like Gecko) Chrome/10.0.648.205 Safari/534.16";
	/**
	 * Safari 
	 */
	public final static String UA_SAFARI = "Mozilla/5.0 (Windows; U; Windows NT 6.1; sv) AppleWebKit/522.12.1 (KHTML, like Gecko) Version/3.0.1 Safari/522.12.22011-04-17";
	/**
	 * Opera 11
	 */
	public final static String UA_OPERA = "Opera/9.80 (Windows NT 6.1; U; en) Presto/2.8.99 Version/11.10";
	
	
	/**
	 * Continue
	 */
	public final static int HTTP_KEY_Continue = 100;
	/**
	 * Switching Protocols
	 */
	public final static int HTTP_KEY_Switching_Protocols = 101;
	/**
	 * Processing (WebDAV)
	 */
	public final static int HTTP_KEY_Processing = 102;
	/**
	 *  Request-URI too long
	 */
	public final static int HTTP_KEY_Request_URI_too_long = 122;
	
	/**
	 * OK
	 */
	public final static int HTTP_KEY_OK = 200;
	/**
	 * Created
	 */
	public final static int HTTP_KEY_Created = 201;
	/**
	 * Accepted
	 */
	public final static int HTTP_KEY_Accepted = 202;
	/**
	 *  Non-Authoritative Information
	 */
	public final static int HTTP_KEY_Non_Authoritative_Information = 203;
	/**
	 * No Content
	 */
	public final static int HTTP_KEY_No_Content = 204;
	/**
	 *  Reset Content
	 */
	public final static int HTTP_KEY_Reset_Content = 205;
	/**
	 *  PartialContent
	 */
	public final static int HTTP_KEY_Partial_Content = 206;
	/**
	 *  Multi-Status (WebDAV)
	 */
	public final static int HTTP_KEY_Multi_Status = 207;
	/**
	 *  IM Used
	 */
	public final static int HTTP_KEY_IM_Used = 226;
	
	/**
	 *  Multiple Choices
	 */
	public final static int HTTP_KEY_Multiple_Choices = 300;
	/**
	 *  Moved Permanently
	 */
	public final static int HTTP_KEY_Moved_Permanently = 301;
	/**
	 * Found
	 */
	public final static int HTTP_KEY_Found = 302;
	/**
	 * See Other
	 */
	public final static int HTTP_KEY_See_Other = 303;
	/**
	 * Not Modified
	 */
	public final static int HTTP_KEY_Not_Modified = 304;
	/**
	 *  Use Proxy 
	 */
	public final static int HTTP_KEY_Use_Proxy = 305;
	/**
	 * Switch Proxy
	 */
	public final static int HTTP_KEY_Switch_Proxy = 306;
	/**
	 * Temporary Redirect
	 */
	public final static int HTTP_KEY_Temporary_Redirect = 307;
	
	/**
	 * Bad Request
	 */
	public final static int HTTP_KEY_Bad_Request = 400;
	/**
	 * Unauthorized
	 */
	public final static int HTTP_KEY_Unauthorized = 401;
	/**
	 * Payment Required
	 */
	public final static int HTTP_KEY_Payment_Required = 402;
	/**
	 * Forbidden
	 */
	public final static int HTTP_KEY_Forbidden = 403;
	/**
	 * Not Found
	 */
	public final static int HTTP_KEY_Not_Found = 404;
	/**
	 * Method Not Allowed
	 */
	public final static int HTTP_KEY_Method_Not_Allowed = 405;
	/**
	 * Not Acceptable
	 */
	public final static int HTTP_KEY_Not_Acceptable = 406;
	/**
	 * Proxy Authentication Required 
	 */
	public final static int HTTP_KEY_Proxy_Authentication_Required = 407;
	/**
	 * Request Timeout
	 */
	public final static int HTTP_KEY_Request_Timeout = 408;
	/**
	 * Conflict
	 */
	public final static int HTTP_KEY_Conflict = 409;
	
	/**
	 * Gone
	 */
	public final static int HTTP_KEY_Gone = 410;
	/**
	 * Length Required
	 */
	public final static int HTTP_KEY_Length_Required = 411;
	/**
	 * Precondition Failed
	 */
	public final static int HTTP_KEY_Precondition_Failed = 412;
	/** 
	 * Request Entity Too Large
	 */
	public final static int HTTP_KEY_Request_Entity_Too_Large = 413;
	/**
	 * Request-URI Too Long
	 */
	public final static int HTTP_KEY_Request_URI_Too_Long = 414;
	/**
	 * Unsupported Media Type
	 */
	public final static int HTTP_KEY_Unsupported_Media_Type = 415;
	/**
	 * Requested Range Not Satisfiable
	 */
	public final static int HTTP_KEY_Requested_Range_Not_Satisfiable = 416;
	/**
	 * Expectation Failed
	 */
	public final static int HTTP_KEY_Expectation_Failed = 417;
	/**
	 * I’m a teapot
	 */
	public final static int HTTP_KEY_I_am_a_teapot = 418;
	/**
	 * Unprocessable Entity (WebDAV)
	 */
	public final static int HTTP_KEY_Unprocessable_Entity = 422;
	/**
	 * Locked (WebDAV)
	 */
	public final static int HTTP_KEY_Locked = 423;
	/**
	 * Failed Dependency (WebDAV)
	 */
	public final static int HTTP_KEY_Failed_Dependency = 424;
	/**
	 * Unordered Collection 
	 */
	public final static int HTTP_KEY_Unordered_Collection = 425;
	/**
	 * Upgrade Required
	 */
	public final static int HTTP_KEY_Upgrade_Required = 426;
	/**
	 * No Response
	 */
	public final static int HTTP_KEY_No_Response = 444;
	/**
	 * Retry With
	 */
	public final static int HTTP_KEY_Retry_With = 449;
	/**
	 * Blocked by Windows Parental Controls
	 */
	public final static int HTTP_KEY_Blocked_by_Windows_Parental_Controls = 450;
	/**
	 * Client Closed Request
	 */
	public final static int HTTP_KEY_Client_Closed_Request = 499;
	
	/**
	 * Internal Server Error
	 */
	public final static int HTTP_KEY_Internal_Server_Error = 500;
	/**
	 * Not Implemented
	 */
	public final static int HTTP_KEY_Not_Implemented = 501;
	/**
	 * Bad Gateway
	 */
	public final static int HTTP_KEY_Bad_Gateway = 502;
	/**
	 * Service Unavailable
	 */
	public final static int HTTP_KEY_Service_Unavailable = 503;
	/**
	 * Gateway Timeout
	 */
	public final static int HTTP_KEY_Gateway_Timeou = 504;
	/**
	 * HTTP Version Not Supported
	 */
	public final static int HTTP_KEY_HTTP_Version_Not_Supported = 505;
	/**
	 * Variant Also Negotiates
	 */
	public final static int HTTP_KEY_Variant_Also_Negotiates = 506;
	/**
	 * Insufficient Storage (WebDAV)
	 */
	public final static int HTTP_KEY_Insufficient_Storage = 507;
	/**
	 * Bandwidth Limit Exceeded
	 */
	public final static int HTTP_KEY_Bandwidth_Limit_Exceeded = 509;
	/**
	 * Not Extended
	 */
	public final static int HTTP_KEY_Not_Extended = 510;

	
	private Proxy proxy;
	private Socket sock;
	private int connectTimeout;
	private int readTimeout;
	private String userAgent;
	private String lastHost;
	private String cookie;
	private boolean reconnect;
	private boolean keepAlive;
	private boolean compressionGZIP;
	private HTTP_CONTENT_TYPE lastContentType;
	private String httpHeader;
	private String httpContent;
	private byte[] httpBinary;
	private Properties headerProp;
	private int httpBytesRedTotal;
	private int bytesRedTemp;
	
	private Stack<Map.Entry<String, String>> requestProperties = new Stack<Map.Entry<String, String>>();
	
	private static final int MAX_REQUEST_TRYS = 2;
	private int requestdeph;
	
	/**
	 * The first request always connects, because lastHost is still null.
	 */
	public Browser(final int connectTimeoutMS,final int readTimeoutMS){
		reconnect=true;
		reset(true);
		this.setKeepAlive(false);
		this.setConnectTimeout(connectTimeoutMS);
		this.setReadTimeout(readTimeoutMS);
		this.setUserAgent(UA_FIREFOX_V3);
		this.setCompressionGZIP(false);
	}
	
	/**
	 * 
	 * @param url
	 * @param httpPort
	 * @return responsecode
	 * @throws IOException 
	 */
	public int sendPOST(String url,int httpPort,boolean discardResult,boolean discardCookies,String args) throws IOException{
		int temp=-1;
		try {
			temp=this.sendRequest(url, httpPort, discardResult, discardCookies, HTTP_REQUEST_TYPE.POST, args);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}catch (SocketException se) {
			// requestdeph counts retries. With MAX_REQUEST_TRYS at 2, a request is tried at most
			// three times, and -1 is returned when all fail. Other IOExceptions propagate.
			if(this.requestdeph < MAX_REQUEST_TRYS){
				requestdeph++;
				temp=this.sendPOST(url, httpPort, discardResult, discardCookies, args);
			}
		}
		this.requestdeph=0;
		return temp;
	}
	
	/**
	 * 
	 * @param url
	 * @param httpPort
	 * @return responsecode
	 * @throws IOException 
	 */
	public int sendGET(String url,int httpPort,boolean discardResult,boolean discardCookies) throws IOException{
		int temp=-1;
		try {
			temp=this.sendRequest(url, httpPort, discardResult, discardCookies,HTTP_REQUEST_TYPE.GET,null);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}catch (SocketException se) {
			// Same retry rule as sendPOST: at most three tries, then -1.
			if(this.requestdeph < MAX_REQUEST_TRYS){
				requestdeph++;
				temp=this.sendGET(url, httpPort, discardResult, discardCookies);
			}
		}
		this.requestdeph=0;
		return temp;
	}
	
	/**
	 * 
	 * @param url
	 * @param httpPort
	 * @param discardResult
	 * @return responsecode
	 * @throws IOException 
	 * @throws URISyntaxException 
	 */
	private int sendRequest(String url,final int httpPort, final boolean discardResult,boolean discardCookies,HTTP_REQUEST_TYPE requesttype,String postdata) throws IOException, URISyntaxException{	
		URI identifier=new URI(url);
		prepareSocket(identifier,httpPort,discardCookies);
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream(), "UTF-8"));
		sendHeader(writer,identifier,requesttype,postdata);
		int httpReturnCode=this.readHTTPHeader();
		
		//the body is not read, so the connection is not used again
		if(httpReturnCode==-1||httpReturnCode>=400&&httpReturnCode<500){this.reconnect=true;return httpReturnCode;}
		//keep each cookie without its attributes
		for(String setCookie:this.getAllValuesFromHTTPHeader("(?i)set-cookie"))addCookie(setCookie.split(";")[0]);
		
		//download content
		this.httpBytesRedTotal=this.readRequestContent(discardResult);
		// lastHost must have the same form as the host string in prepareSocket: the proxy address
		// for an HTTP proxy, otherwise host:port. If the forms differ, the socket is never reused.
		if(this.isUseProxy()&&this.getProxy().type().equals(Proxy.Type.HTTP))this.setLastHost(this.getProxy().address().toString());
		else this.setLastHost(identifier.getHost()+":"+httpPort);
		return httpReturnCode;
	}
	
	/**
	 * write header to output stream
	 * @param writer
	 * @param identifier
	 * @param requesttype
	 * @param postdata
	 * @throws IOException
	 */
	private void sendHeader(BufferedWriter writer,URI identifier,HTTP_REQUEST_TYPE requesttype,String postdata) throws IOException{
		//write request line (absolute URI when going through an HTTP proxy)
		if(this.isUseProxy()&&this.getProxy().type().equals(Proxy.Type.HTTP)){
			// An HTTP proxy needs the absolute URI in the request line. A direct or SOCKS
			// connection gets only the path, "/" when empty, plus any query.
			writer.write(requesttype.toString()+" "+identifier.toASCIIString()+" HTTP/1.1\r\n");
		}else{
            String pathAndQuerry=(identifier.getRawPath().isEmpty()?"/":identifier.getRawPath())+(identifier.getRawQuery()==null?"":"?"+identifier.getRawQuery());
            writer.write(requesttype.toString()+" "+pathAndQuerry+" HTTP/1.1\r\n");
		}
		sendCommonHeader(writer,identifier);
		
		switch (requesttype){
		
		case GET:
			//end of header
			writer.write("\r\n");
			break;
		case POST:
			// This is the char count of postdata. It equals the UTF-8 byte count only for ASCII
			// data such as URL-encoded fields. postdata must not be null for POST.
			writer.write("Content-Length: "+postdata.length()+"\r\n");
			writer.write("Content-Type: application/x-www-form-urlencoded\r\n");
			//end of header
			writer.write("\r\n");
			//post data
			writer.write(postdata);
			break;
		default:
			break;
		
		
	}
		
		writer.flush();
	}
	
	/**
	 * send common header data
	 * @throws IOException 
	 */
	private void sendCommonHeader(BufferedWriter writer,URI identifier) throws IOException{
		// Host carries no port, even for a non-default httpPort.
		writer.write("Host: "+identifier.getHost()+"\r\n");
		if(this.getUserAgent()!=null)writer.write("User-Agent: "+this.getUserAgent()+"\r\n");
		writer.write("Accept-Charset: utf-8\r\n");
		writer.write("Accept-Language: en-us,de;q=0.7,en;q=0.3\r\n");
		if(this.isCompressionGZIP())writer.write("Accept-Encoding: gzip\r\n");
		else writer.write("Accept-Encoding: identity\r\n");
		if(this.getCookie()!=null&&!this.getCookie().trim().isEmpty())writer.write("Cookie: "+this.getCookie()+"\r\n");
		if(this.isKeepAlive()) writer.write("Connection: keep-alive\r\n");
		
		// Properties are popped, so each one is sent with one request only, last added first.
		while(this.requestProperties.size()>0){
			Map.Entry<String,String> temp=this.requestProperties.pop();
			writer.write(temp.getKey()+": "+temp.getValue()+"\r\n");
		}
	}
	
	/**
	 * delete all old requestdata and cookies if option is set
	 * reset() creates a new socket object!
	 */
	public void reset(boolean deleteCookies){
		this.reconnect=false;
		if(sock!=null&&sock.isConnected()){
			try {
				sock.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// A SOCKS proxy is bound into the socket. An HTTP proxy is instead connected to directly
		// in prepareSocket.
		if(this.isUseProxy()&&this.getProxy().type().equals(Proxy.Type.SOCKS)){
			sock = new Socket(this.getProxy());
		}else{
			sock = new Socket();
		}
		this.resetContents(deleteCookies);
	}
	
	/**
	 * delete all old requestdata and cookies,close socket
	 */
	public void close(){
		this.resetContents(true);
		if(sock!=null&&sock.isConnected()){
			try {
				sock.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		sock=null;
	}
	
	/**
	 * prepare Socket for a request
	 * @throws IOException 
	 */
	
	private void prepareSocket(URI identifier,int httpPort,boolean deleteCookies) throws IOException {
		String host=null;
		if(this.isUseProxy()&&this.getProxy().type().equals(Proxy.Type.HTTP)){
			host=this.getProxy().address().toString();
		}else{
			host=identifier.getHost()+":"+httpPort;
		}
		
		// This reuse test reads the previous response's headers, so it must run before
		// resetContents or reset clear them. The socket is reused only when no reconnect is
		// pending, the target equals lastHost, the socket is connected, and neither connection nor
		// proxy-connection said close.
		if(!reconnect&&host.equals(this.getLastHost())&&sock!=null&&sock.isConnected()&&
			 (this.getValueFromHTTPHeader("connection")==null||!this.getValueFromHTTPHeader("connection").toLowerCase().equals("close"))&&
			 (this.getValueFromHTTPHeader("proxy-connection")==null||!this.getValueFromHTTPHeader("proxy-connection").toLowerCase().equals("close")))
		{
			resetContents(deleteCookies);
		}else{
			reset(deleteCookies);
			// reset left an unconnected socket, so the read timeout is set before each connect.
			sock.setSoTimeout(this.getReadTimeout());
					if(this.isUseProxy()&&this.getProxy().type().equals(Proxy.Type.HTTP)){
						sock.connect(this.getProxy().address(),this.getConnectTimeout());
					}else{
						sock.connect(new InetSocketAddress(InetAddress.getByName(identifier.getHost()), httpPort), this.getConnectTimeout());
					}
		}
	}
	
	private void resetContents(boolean deleteCookies){
		// httpHeader becomes "" rather than null, so getValueFromHTTPHeader searches the now empty
		// headerProp and returns null.
		httpHeader = "";
		headerProp=new Properties();
		httpContent = "";
		httpBinary=null;
		bytesRedTemp=0;
		httpBytesRedTotal=0;
		if(deleteCookies)this.setCookie(null);
	}
	
	/**
	 * @return connectTimeout
	 */
	public int getConnectTimeout() {
		return connectTimeout;
	}

	/**
	 * @param connectTimeout
	 *            connectTimeout
	 */
	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	/**
	 * @return userAgent
	 */
	public String getUserAgent() {
		return userAgent;
	}

	/**
	 * @param userAgent
	 *            userAgent
	 */
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	/**
	 * set the cookies
	 * this cookies are used for all future conections
	 * @param cookie
	 */
	public void setCookie(String cookie) {
		this.cookie = cookie==null?null:cookie.trim();
		// One trailing ';' is dropped after trimming, so " a=1; b=2; " becomes "a=1; b=2".
		if(this.cookie!=null&&this.cookie.length()>0&&this.cookie.charAt(this.cookie.length()-1)==';')this.cookie=this.cookie.substring(0,this.cookie.length()-1);
	}
	
	/**
	 * get the current set cookies
	 * @return
	 */
	public String getCookie(){
		return this.cookie;
	}
	
	/**
	 * add the cookie to the current set cookies for all future connections
	 * a cookie of the same name is replaced
	 * @param cookie
	 */
	public void addCookie(String cookie){
		// With no cookie yet, the argument is stored whole, even a list.
		if(this.getCookie()==null){
			this.setCookie(cookie);
			return;
		}
		if(cookie==null)return;
		// A list like "a=1; b=2" is merged one entry at a time.
		if(cookie.contains("; ")){
			for(String cook:cookie.split("; ")){
				this.addCookie(cook);
			}
		}else{
			// This matches the name at the start or after "; ", with or without a value, up to ";
			// " or the end. With "a=1; b=2", adding "a=3" gives "a=3; b=2", and adding "c=4" gives
			// "a=1; b=2; c=4". Quoting keeps regex characters and '$' literal.
			Matcher sameName=Pattern.compile("(^|; )"+Pattern.quote(cookie.split("=")[0])+"(=[^;]*)?(?=; |$)").matcher(this.getCookie());
			if(sameName.find())this.setCookie(sameName.replaceFirst("$1"+Matcher.quoteReplacement(cookie)));
			else this.setCookie(this.getCookie()+"; "+cookie);
		}
	}
	
	/**
	 * downloaded data as byte[]
	 * @return
	 */
	public byte[] getDownloadedData() {
		return httpBinary;
	}
	
	public void setKeepAlive(boolean b){
		this.keepAlive=b;
	}
	
	public boolean isKeepAlive(){
		return this.keepAlive;
	}
	
	private void setLastContentType(HTTP_CONTENT_TYPE type){
		this.lastContentType=type;
	}
	
	public HTTP_CONTENT_TYPE getLastContentType(){
		return this.lastContentType;
	}
	
	public void setLastHost(String host){
		this.lastHost=host;
	}
	
	public String getLastHost(){
		return this.lastHost;
	}
	
	public void setCompressionGZIP(boolean b){
		this.compressionGZIP=b;
	}
	
	public boolean isCompressionGZIP(){
		return this.compressionGZIP;
	}
	
	/**
	 * get the type of the content from httpheader data
	 */
	private HTTP_CONTENT_TYPE getContentTypeFromHeader(){
		String temp=this.getValueFromHTTPHeader("content-type");
		// No Content-Type counts as BINARY. Any type containing text, html, application or
		// javascript, application/octet-stream included, counts as TEXT and is decoded into
		// httpContent.
		if(temp==null)return HTTP_CONTENT_TYPE.BINARY;
		else if(temp.contains("text")||temp.contains("html")||temp.contains("application")||temp.contains("javascript"))return HTTP_CONTENT_TYPE.TEXT;
		else return HTTP_CONTENT_TYPE.BINARY;
	}
	
	/**
	 * search in the httpHeader for the given key
	 * @param key
	 * @return
	 */
	public Vector<String> getAllValuesFromHTTPHeader(String key){
		
		Vector<String> matches = new Vector<String>();
		if(httpHeader!=null){
			// key is a regex fragment, case-sensitive unless it carries a flag such as "(?i)".
			// Exactly one space must follow the colon.
			Pattern p=Pattern.compile(key+": (.*?)\r\n");
			Matcher match=p.matcher(httpHeader);
			while(match.find()){
				matches.add(match.group(1));
			}
			return matches;
		}else{
			return matches;
		}
	}
	
	/**
	 * reads bytes from stream until header ends
	 * header ends after four consecutive '\r' / '\n' chars
	 * after reading it parses the http status code and fills headerProp
	 * @return int http status code
	 */
	private int readHTTPHeader() throws IOException
	{
		StringBuilder stringBuilder = new StringBuilder();
		
		
		int buffer = -1;
		int countbn=0;
		InputStream is=sock.getInputStream();
		while((buffer=is.read())>-1){
			if(buffer=='\n'||buffer=='\r'){
				countbn++;
			}else{
				countbn=0;
			}
			stringBuilder.append((char)buffer);
			// Four CR/LF in a row is the blank line "\r\n\r\n" after the last header. Reading byte
			// by byte leaves the body unread in the stream.
			if(countbn>3)break;
		}
		// End of stream marks the socket for reconnect. With nothing read at all, the
		// SocketException makes sendGET or sendPOST retry on a new connection.
		if(buffer==-1){
			this.reconnect=true;
			if(stringBuilder.toString().trim().length()==0)throw new SocketException("Socket was closed");
		}
		
		httpHeader=stringBuilder.toString();
		Pattern p=Pattern.compile("(.*?): (.*?)\r\n");
		Matcher match=p.matcher(httpHeader);
		while(match.find()){
			// Names are stored lower-cased, and a repeated header is joined with "; ". For
			// example, two Vary lines "a" and "b" give "a; b".
			String temp=headerProp.getProperty(match.group(1).toLowerCase().trim());
			if(temp!=null){
				headerProp.put(match.group(1).toLowerCase().trim(),temp+"; "+match.group(2).trim());
			}else{
				headerProp.put(match.group(1).toLowerCase().trim(),match.group(2).trim());
			}
		}
		p=Pattern.compile("HTTP/\\d\\.\\d (\\d+)");
		match=p.matcher(httpHeader);
		if(match.find()){
			return Integer.parseInt(match.group(1));
		}else{
			// -1 means no status line was found. sendRequest then returns without reading a body
			// and forces a reconnect.
			return -1;
		}
	}
	
	
	/**
	 * The stored names are lower-cased, so any case of key works. Repeated headers come back
	 * joined with "; ".
	 */
	public String getValueFromHTTPHeader(String key){
		if(httpHeader!=null){
			return headerProp.getProperty(key.toLowerCase());
		}else{
			return null;
		}
	}
	
	
	/**
	 * DOTALL lets '.' span lines of the page. Only TEXT responses read without discard fill
	 * httpContent.
	 */
	public Matcher parseFromHTMLContent(String regex){
		Pattern p=Pattern.compile(regex,Pattern.DOTALL);
		return p.matcher(httpContent);
	}
	
	public void printHTTPHeader(){
		System.out.print(httpHeader);
	}
	
	public void printHTTPContent(){
		System.out.println(httpContent);
	}
	
	public enum HTTP_CONTENT_TYPE{
		TEXT,BINARY
	}
	
	private enum HTTP_CONNECTION_TYPE{
		ERROR,CLOSE,GZIP,CHUNKED,CONTENT_LENGTH
	}
	
	private enum HTTP_REQUEST_TYPE{
		GET{
			public String toString() {
				return "GET";
			}
		},
		POST{
			public String toString() {
				return "POST";
			}
		}
	}
	
	/**
	 * reads bytes from input stream and puts them into an http_content string with default encoding of system.
	 * determines response type from header
	 * Types: CLOSE read until the stream ends
	 * 		  GZIP read until the decompressed stream ends
	 *        CHUNKED parts of data starting with a number give size of bytes to read of this part and ends with 0;\n\r
	 *        		  a gzip body is inflated after all parts are read
	 *        CONTENT_LENGTH content have exactly the same size as given for transfer
	 * 	throws IOException 
	 * @param discard if true then only the byte number is returned but no data is saved in the stream
	 * @return length of stream
	 */
	private int readRequestContent(final boolean discard) throws IOException
	{
		this.setLastContentType(this.getContentTypeFromHeader());
		HTTP_CONNECTION_TYPE contype=this.getConnectionTypeFromHeader();
		
		ByteArrayOutputStream bytebuffer=null;
		
		byte[] buffer=new byte[100];
		int bytesToRead=-1;
		int bytesRead=0;
		bytesRedTemp=0;
		InputStream is=sock.getInputStream();
		switch(contype){
			case CLOSE:
				while((bytesRead=is.read(buffer))>-1){
					bytesRedTemp+=bytesRead;
					if(!discard){
						if(bytebuffer==null)bytebuffer=new ByteArrayOutputStream();
						bytebuffer.write(buffer,0,bytesRead);
					}
				}
				break;
			// A gzip body without chunking is read until the inflated stream ends. The count is of
			// inflated bytes.
			case GZIP:
				GZIPInputStream gzis = new GZIPInputStream(is);
				while((bytesRead=gzis.read(buffer))>-1){
					bytesRedTemp+=bytesRead;
					if(!discard){
						if(bytebuffer==null)bytebuffer=new ByteArrayOutputStream();
						bytebuffer.write(buffer,0,bytesRead);
					
					}
				}
				break;
			case CHUNKED:
				//a gzip body is kept, even when discarded, to be inflated after its chunks
				boolean gzip=this.getValueFromHTTPHeader("content-encoding")!=null&&this.getValueFromHTTPHeader("content-encoding").toLowerCase().equals("gzip");
				int chsize=0;
				int tempSize=0;
				byte[] chBuffer=new byte[1];
				while((chsize=readChunkedSize())>0){
					//chunk data is followed by \r\n, which is read but not stored
					chsize+=2;
					tempSize=0;
					while(tempSize<chsize&&(bytesRead=is.read(chBuffer))>-1){
						tempSize+=bytesRead;
						if(!discard||gzip){
							// tempSize already counts this byte, so byte k is stored only while k
							// <= chsize-2. For "5\r\nhello\r\n", chsize is 7 and only "hello" is
							// kept.
							if(tempSize<chsize-1){
								if(bytebuffer==null)bytebuffer=new ByteArrayOutputStream();
								bytebuffer.write(chBuffer,0,bytesRead);
							}
						}
					}
					// Only data bytes are counted, capped at the chunk size when the stream ends
					// inside the trailing CRLF.
					bytesRedTemp+=Math.min(tempSize,chsize-2);
					if(bytesRead<0)
						break;
				}
				// After the zero-size chunk only the final CRLF is expected. It is consumed here
				// so a reused connection starts the next response at its status line.
				chsize=2;
				tempSize=0;
				while(tempSize<chsize&&(bytesRead=is.read(chBuffer))>-1){
					tempSize+=bytesRead;
				}
				if(gzip&&bytebuffer!=null){
					GZIPInputStream chunkedGzis=new GZIPInputStream(new ByteArrayInputStream(bytebuffer.toByteArray()));
					bytebuffer=new ByteArrayOutputStream();
					// The count restarts so a gzip body reports its inflated length, even when
					// discarded.
					bytesRedTemp=0;
					while((tempSize=chunkedGzis.read(buffer))>-1){
						bytesRedTemp+=tempSize;
						bytebuffer.write(buffer,0,tempSize);
					}
				}
				break;
			case CONTENT_LENGTH:
				bytesToRead=Integer.parseInt(this.getValueFromHTTPHeader("content-length"));
				while(bytesRedTemp<bytesToRead&&(bytesRead=is.read(buffer))>-1){
					bytesRedTemp+=bytesRead;
					
					if(!discard){
						if(bytebuffer==null)bytebuffer=new ByteArrayOutputStream();
						bytebuffer.write(buffer,0,bytesRead);
					}
				}
				break;
			default:
				// ERROR ends here, and sendRequest stores -1 as the total byte count.
				System.out.println(this.getProxy()+" BrowserERROR: No connectiontype found.");
				return -1;
		}
		
		// The server closed the stream, so the next request reconnects.
		if(bytesRead==-1){
			this.reconnect=true;
		}
		
		// With discard set, httpBinary stays null and httpContent stays "". Text is decoded with
		// the platform default charset.
		if(!discard){
			if(bytebuffer==null)bytebuffer=new ByteArrayOutputStream();
			httpBinary=bytebuffer.toByteArray();
			if(this.getLastContentType().equals(HTTP_CONTENT_TYPE.TEXT))this.httpContent=new String(httpBinary);
		}
		return bytesRedTemp;
	}
	
	/**
	 * determine the connectiontype for readRequestContent() method from header
	 */
	private HTTP_CONNECTION_TYPE getConnectionTypeFromHeader(){
		// The order sets precedence: chunked, then gzip, then Content-Length, then a closing
		// connection. With none of these the body length is unknown and ERROR results.
		if(this.getValueFromHTTPHeader("transfer-encoding")!=null&&this.getValueFromHTTPHeader("transfer-encoding").toLowerCase().equals("chunked")){
			return HTTP_CONNECTION_TYPE.CHUNKED;
		}else if(this.getValueFromHTTPHeader("content-encoding")!=null&&this.getValueFromHTTPHeader("content-encoding").toLowerCase().equals("gzip")){
			return HTTP_CONNECTION_TYPE.GZIP;
		}else if(this.getValueFromHTTPHeader("content-length")!=null){
			return HTTP_CONNECTION_TYPE.CONTENT_LENGTH;
		}else if(this.getValueFromHTTPHeader("connection")!=null&&this.getValueFromHTTPHeader("connection").toLowerCase().equals("close")){
			return HTTP_CONNECTION_TYPE.CLOSE;
		}else if(this.getValueFromHTTPHeader("proxy-connection")!=null&&this.getValueFromHTTPHeader("proxy-connection").toLowerCase().equals("close")){
			return HTTP_CONNECTION_TYPE.CLOSE;
		}
		return HTTP_CONNECTION_TYPE.ERROR;
	}
	
	/**
	 * reads the size of the next chunk with chunk endings
	 * @return
	 */
	private int readChunkedSize() throws IOException{
		StringBuilder stringBuilder = new StringBuilder();
		int buffer=-1;
		int countbn=0;
		
		InputStream is=sock.getInputStream();
		while((buffer=is.read())>-1){
			if(buffer=='\n'||buffer=='\r'){
				countbn++;
			}else{
				countbn=0;
			}
			stringBuilder.append((char)buffer);
			// Two CR/LF in a row end the size line.
			if(countbn>1)break;
		}
		if(buffer==-1){
			this.reconnect=true;
			return -1;
		}
		// The size line is hex after trimming, so "1a\r\n" gives 26. Anything beyond hex digits
		// throws NumberFormatException.
		return Integer.parseInt(stringBuilder.toString().trim(),16);
	}
	
	public void addRequestProperty(String property,String value){
		this.requestProperties.add(new AbstractMap.SimpleEntry<String, String>(property,value));
	}
	
	public void setProxy(Proxy proxy){
		// A changed proxy, compared null-safely, forces a new socket on the next request, since
		// reset picks the socket type from the proxy.
		if(this.getProxy()==null?proxy!=null:!this.getProxy().equals(proxy))this.reconnect=true;
		this.proxy=proxy;
	}
	
	public Proxy getProxy(){
		return this.proxy;
	}
	
	public boolean isUseProxy(){
		return this.proxy!=null;
	}
	
	public void setReadTimeout(int timoutms){
		this.readTimeout=timoutms;
	}
	
	public int getReadTimeout(){
		return this.readTimeout;
	}
	
	public int getHttpBytesRedTotal(){
		return this.httpBytesRedTotal;
	}
	public int getBytesReadTotalTemp(){
		return this.bytesRedTemp;
	}
}
