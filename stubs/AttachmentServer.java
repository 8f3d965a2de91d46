// Stand-in for the web mail server: serves the files of DIR on 127.0.0.1:PORT, only to a request
// whose Cookie header is COOKIE (403 otherwise, 404 for a missing file), and prints each request.
// Run: java stubs/AttachmentServer.java PORT DIR COOKIE
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class AttachmentServer
{
	public static void main( String[] args ) throws Exception
	{
		HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", Integer.parseInt( args[0] ) ), 0 );
		server.createContext( "/", ex ->
		{
			String szCookie = ex.getRequestHeaders().getFirst( "Cookie" );
			File file = new File( args[1], ex.getRequestURI().getPath() );
			int iRet = !args[2].equals( szCookie ) ? 403 : file.isFile() ? 200 : 404;
			System.out.println( ex.getRequestMethod() + " " + ex.getRequestURI() + " Cookie: " + szCookie + " -> " + iRet );
			byte[] data = iRet == 200 ? Files.readAllBytes( file.toPath() ) : new byte[0];
			ex.sendResponseHeaders( iRet, iRet == 200 ? data.length : -1 );
			ex.getResponseBody().write( data );
			ex.close();
		} );
		server.start();
		System.out.println( "serving " + args[1] + " on http://127.0.0.1:" + args[0] + "/" );
	}
}
