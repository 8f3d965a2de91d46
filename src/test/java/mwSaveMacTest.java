/*
 * Tests drive mwSaveMac through an anonymous subclass that takes its parameters from a map,
 * records every applet-context call and answers the Save dialog with szAnswer. A local HttpServer
 * records each request with its Cookie header and returns fixed bytes only for /a.txt. Each test
 * fills params in serve(), calls init or a single method, then compares the saved file, the
 * recorded requests, the shown pages and the background color.
 */
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import java.applet.AppletContext;
import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// plays the web mail page (parameters, AppletContext, a server on 127.0.0.1) and the person (the Save dialog's answer)
public class mwSaveMacTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	HttpServer server;
	String szBase;
	/**
	 * The server handler adds entries from a server thread while the test thread reads them, hence
	 * a thread-safe list.
	 */
	List<String> requests = new CopyOnWriteArrayList<String>();
	List<String> shown = new ArrayList<String>();
	Map<String, String> params = new HashMap<String, String>();
	String szAnswer;

	mwSaveMac applet = new mwSaveMac()
	{
		public String getParameter( String szName )
		{
			return params.get( szName );
		}

		public AppletContext getAppletContext()
		{
			// Whatever context method is called, the proxy records its name and first two
			// arguments and returns null, so tests can expect exact showDocument lines with URL
			// and target.
			return (AppletContext)Proxy.newProxyInstance( getClass().getClassLoader(), new Class[] { AppletContext.class },
				( p, m, a ) ->
				{
					shown.add( m.getName() + " " + a[0] + " " + a[1] );
					return null;
				} );
		}

		public String showTarget( String filename )
		{
			return szAnswer;
		}
	};

	@Before
	public void serve() throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back below to build szBase.
		server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
		server.createContext( "/", ex ->
		{
			requests.add( ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst( "Cookie" ) );
			byte[] data = "attachment bytes".getBytes();
			boolean bFound = ex.getRequestURI().getPath().equals( "/a.txt" );
			// A length of -1 sends no body with the 404, while /a.txt gets a 200 and the 16 bytes
			// of "attachment bytes".
			ex.sendResponseHeaders( bFound ? 200 : 404, bFound ? data.length : -1 );
			ex.getResponseBody().write( bFound ? data : new byte[0] );
			ex.close();
		} );
		server.start();
		szBase = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		params.put( "szFile", "a.txt" );
		params.put( "szUrl", szBase + "a.txt" );
		params.put( "szRed", szBase + "red" );
		params.put( "szCancel", szBase + "cancel" );
		params.put( "szCookie", "sid=42" );
		params.put( "bgColor", "FF8000" );
	}

	@After
	public void stop()
	{
		server.stop( 0 );
	}

	@Test
	public void initSavesAttachmentThenShowsRed() throws Exception
	{
		File target = tmp.newFile();
		szAnswer = target.getPath();
		applet.init();
		assertEquals( "attachment bytes", new String( Files.readAllBytes( target.toPath() ) ) );
		assertEquals( List.of( "GET /a.txt sid=42" ), requests );
		assertEquals( List.of( "showDocument " + szBase + "red _self" ), shown );
		// The bgColor "FF8000" read as hex gives red 255, green 128, blue 0.
		assertEquals( new Color( 255, 128, 0 ), applet.getBackground() );
	}

	@Test
	public void initFailedSaveShowsCancel() throws Exception
	{
		szAnswer = tmp.newFile().getPath();
		params.put( "szUrl", szBase + "missing" );
		applet.init();
		assertEquals( List.of( "showDocument " + szBase + "cancel _self" ), shown );
	}

	@Test
	public void initCancelledShowsCancelAndKeepsBackgroundOnBadColor()
	{
		// An empty answer stands for a cancelled dialog, so no request may reach the server.
		szAnswer = "";
		params.put( "bgColor", "zz" );
		Color before = applet.getBackground();
		applet.init();
		assertEquals( List.of( "showDocument " + szBase + "cancel _self" ), shown );
		assertEquals( List.of(), requests );
		assertEquals( before, applet.getBackground() );
	}

	@Test
	public void saveAttachmentReturnsCodePerFailure() throws Exception
	{
		String szTarget = tmp.newFile().getPath();
		assertEquals( -1, applet.saveAttachment( "no url", szTarget, "sid=42" ) );
		assertEquals( -4, applet.saveAttachment( szBase + "missing", szTarget, "sid=42" ) );
		// With the server stopped the connection is refused, a case distinct from the -4 of a 404.
		server.stop( 0 );
		assertEquals( -5, applet.saveAttachment( szBase + "a.txt", szTarget, "sid=42" ) );
	}

	@Test
	public void showTargetJoinsDirectoryAndFile()
	{
		mwSaveMac plain = new mwSaveMac();
		plain.fd = new FileDialog( new Frame() )
		{
			// An empty body means a call to show this dialog returns at once without opening a
			// window.
			public void setVisible( boolean b )
			{
				// the person answers at once with the name the dialog was filled with
			}
		};
		plain.fd.setDirectory( "/tmp/mail" );
		assertEquals( "/tmp/mail" + File.separator + "a.txt", plain.showTarget( "a.txt" ) );
		assertEquals( "", plain.showTarget( "" ) );
	}
}
