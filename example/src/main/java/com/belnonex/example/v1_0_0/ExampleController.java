package com.belnonex.example.v1_0_0;

import com.belnonex.mvc.annotation.v1_0_0.annotation.Controller;
import com.belnonex.mvc.annotation.v1_0_0.annotation.PathVariable;
import com.belnonex.mvc.annotation.v1_0_0.annotation.RequestMapping;
import com.belnonex.mvc.api.v1_0_0.control.StaticResource;
import com.belnonex.mvc.api.v1_0_0.model.ModelAndView;
import com.belnonex.transaction.v1_0_0.api.TransactionStatusHolder;
import com.belnonex.websocket.annotation.v1_0_0.Websocket;
import com.belnonex.websocket.api.v1_0_0.WebsocketMessage;
import com.belnonex.websocket.api.v1_0_0.WebsocketSession;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.h2.jdbcx.JdbcDataSource;
import org.osgi.framework.Bundle;

/**
 * One controller method of each kind; the README lists the URLs.
 */
@Controller
@RequestMapping("/example")
public class ExampleController {

	private static final JdbcDataSource dataSource = new JdbcDataSource();

	static {
		dataSource.setURL("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1");
		try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
			statement.execute("CREATE TABLE IF NOT EXISTS note (text VARCHAR(200))");
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A path variable, a request parameter and the session: counts the session's visits.
	 */
	@RequestMapping("/hello/{name}")
	public void hello(@PathVariable String name, HttpServletRequest request, HttpServletResponse response) throws IOException {
		HttpSession session = request.getSession();
		Integer visits = (Integer) session.getAttribute("visits");
		visits = visits == null ? 1 : visits + 1;
		session.setAttribute("visits", visits);
		String greeting = request.getParameter("greeting");
		response.setContentType("text/plain; charset=UTF-8");
		response.getWriter().print((greeting == null ? "Hello" : greeting) + ", " + name + "! visits=" + visits);
	}

	/**
	 * A view name: hello.vm of this bundle renders the model. The path variable is named.
	 */
	@RequestMapping("/view/{who}")
	public String view(@PathVariable("who") String name, ModelAndView mav) {
		mav.getModel().put("name", name);
		return "hello";
	}

	/**
	 * Writes the response itself: the parameter "text" of a query, a form or a multipart form.
	 */
	@RequestMapping("/echo")
	public void echo(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setContentType("text/plain; charset=UTF-8");
		response.getWriter().print(request.getParameter("text"));
	}

	/**
	 * The bundle's own files: /example/static/hello.html.
	 */
	@RequestMapping("/static/**")
	public void files(HttpServletRequest request, HttpServletResponse response, Bundle bundle) {
		StaticResource.delegateToWebApp(request, response, bundle, "/example/static/");
	}

	@RequestMapping("/fail")
	public void fail() {
		throw new IllegalStateException("example failure");
	}

	/**
	 * Adds a note in the request's transaction; the text "fail" throws after the insert, so the
	 * insert is rolled back.
	 */
	@RequestMapping("/notes/add/{text}")
	public void addNote(@PathVariable String text, HttpServletResponse response) throws Exception {
		Connection connection = TransactionStatusHolder.get().getConnection(dataSource);
		try (PreparedStatement statement = connection.prepareStatement("INSERT INTO note (text) VALUES (?)")) {
			statement.setString(1, text);
			statement.executeUpdate();
		}
		if ("fail".equals(text)) {
			throw new IllegalStateException("note not added");
		}
		response.getWriter().print("added");
	}

	@RequestMapping("/notes/count")
	public void countNotes(HttpServletResponse response) throws Exception {
		try (Connection connection = dataSource.getConnection();
				ResultSet rs = connection.createStatement().executeQuery("SELECT COUNT(*) FROM note")) {
			rs.next();
			response.getWriter().print(rs.getInt(1));
		}
	}

	/**
	 * WebSocket: answers each text or binary message through its session, naming the room and the
	 * client.
	 */
	@Websocket
	@RequestMapping("/ws/{room}")
	public void chat(@PathVariable String room, WebsocketMessage<?> message) throws IOException {
		WebsocketSession session = message.getSession();
		Object body = message.getBody();
		String text = body instanceof InputStream ? ((InputStream) body).available() + " bytes" : String.valueOf(body);
		session.write(room + ": " + text + " from " + session.getRemoteHost() + " " + session.getCustomHeaders());
	}
}
