/*
 * Starts the Netty HTTP and HTTPS servers of the runtime. start makes one boss event loop and a
 * configurable number of worker loops and registers the websocket session factory as a service. It
 * then binds the servers on a background thread after a delay, each only when its enabled setting
 * is on. Every accepted channel gets a pipeline of optional TLS, HTTP codec, aggregator, chunked
 * writer, optional gzip, the request handler and the websocket handlers. stop interrupts a start
 * still waiting, closes the bound channels and shuts both loop groups down.
 */
package com.belnonex.http.netty.v1_0_0.activate;

import com.belnonex.base.env.v1_0_0.GlobalEnvironment;
import com.belnonex.http.netty.v1_0_0.servlet.StratoWebHandler;
import com.belnonex.http.netty.v1_0_0.ssl.SSLContextFactory;
import com.belnonex.http.netty.v1_0_0.websocket.DefaultWebsocketHandler;
import com.belnonex.websocket.api.v1_0_0.WebsocketSessionFactory;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpContentCompressor;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.extensions.compression.WebSocketServerCompressionHandler;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.stream.ChunkedWriteHandler;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	private EventLoopGroup bossGroup;
	private EventLoopGroup workerGroup;

	private Channel httpchannel;

	private Channel httpschannel;

	/**
	 * Static, so getContext hands out the bundle context without an Activator instance; replaced
	 * on each start.
	 */
	private static BundleContext context;

	private Thread nettyThread;

	@Override
	public void start(final BundleContext bundleContext) throws Exception {

		// Integer.valueOf throws NumberFormatException on a non-number, which fails start before
		// any group exists.
		String sWorkers = GlobalEnvironment.getInstance().get("strato.http.workers", "256");
		int workers = Integer.valueOf(sWorkers);
		{
			bossGroup = new NioEventLoopGroup(1);
			System.out.println("Http Server:Using NioEventLoopGroup() as BossGroup");

			workerGroup = new NioEventLoopGroup(workers);
			System.out.println("Http Server:Using NioEventLoopGroup() as WorkerGroup");
		}

		Activator.context = bundleContext;
		// The HTTP flag is read once, here; the HTTPS flag is read inside the thread, after the
		// delay.
		final String sHttpEnabled = GlobalEnvironment.getInstance().resolveString("${strato.http.enabled}");

		bundleContext.registerService(WebsocketSessionFactory.class, DefaultWebsocketHandler.getInstance(), null);

		// Servers are bound after a configurable delay on a separate thread
		nettyThread = new Thread() {
			public void run() {

				// Default 15000 ms, so with no setting the ports are bound 15 seconds after start.
				String startupDelay = GlobalEnvironment.getInstance().get("strato.http.startupDelay", "15000");
				Long iDelay = Long.valueOf(startupDelay);
				try {
					// stop interrupts this sleep, and the thread then returns without binding any
					// port.
					Thread.sleep(iDelay);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
					// stopped during the delay
					return;
				}

				if (isTrue(sHttpEnabled)) {
					try {
						// An InterruptedException while binding HTTP is printed, and HTTPS is
						// still tried after it.
						startHttp();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				final String sHttpsEnabled = GlobalEnvironment.getInstance().resolveString("${strato.https.enabled}");

				if (isTrue(sHttpsEnabled)) {
					try {
						startHttps();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			};
		};

		nettyThread.start();
	}

	private boolean isTrue(final String b) {
		// "on" and "true" match in any case, "1" only exactly; anything else, null included, is
		// false.
		if (!("on".equalsIgnoreCase(b) || "true".equalsIgnoreCase(b) || "1".equals(b))) {
			return false;
		}
		return true;
	}

	private void startHttps() throws InterruptedException {
		int port = GlobalEnvironment.getInstance().resolveInteger("${strato.https.port}");
		ServerBootstrap b = createHttpServerBootstrap(port, true);
		// sync blocks until the bind completes; the channel is kept so that stop can close it.
		httpschannel = b.bind(port).sync().channel();
		System.out.println("Bound https port at 0.0.0.0:" + port);
	}

	private ServerBootstrap createHttpServerBootstrap(final int port, final boolean ssl) {

		ServerBootstrap b = new ServerBootstrap();
		b.channel(NioServerSocketChannel.class);
		System.out.println("Using NIO mode");
		b.group(bossGroup, workerGroup);
		b.childHandler(new ChannelInitializer<SocketChannel>() {
			@Override
			public void initChannel(SocketChannel ch) throws Exception {
				ChannelPipeline pipeline = ch.pipeline();
				// Each connection gets its own SSLEngine from the shared context, in server mode
				// with no client certificate, placed first so that TLS is removed before HTTP
				// decoding.
				if (ssl) {
					SSLContext sslContext = SSLContextFactory.getSslContext();
					SSLEngine sslEngine = sslContext.createSSLEngine();
					sslEngine.setUseClientMode(false);
					sslEngine.setNeedClientAuth(false);
					pipeline.addFirst("ssl", new SslHandler(sslEngine));
				}
				pipeline.addLast("http-codec", new HttpServerCodec());
				// Messages are aggregated into one full request of at most
				// strato.http.maxContentLength bytes, 16777216 (16 MiB) unless set.
				pipeline.addLast("aggregator", new HttpObjectAggregator(Integer.parseInt(GlobalEnvironment.getInstance().get("strato.http.maxContentLength", "16777216"))));
				pipeline.addLast("http-chunked", new ChunkedWriteHandler());
				// Read per connection, so a changed setting applies to connections accepted later.
				String gzipEnabled = GlobalEnvironment.getInstance().resolveString("${strato.gzip.enabled}");
				if (isTrue(gzipEnabled)) {
					pipeline.addLast("deflater", new HttpContentCompressor());
				}
				pipeline.addLast("strato-handler", new StratoWebHandler());

				String websocketPath = GlobalEnvironment.getInstance().get("strato.http.websocket.path", "/");
				pipeline.addLast(new StratoWebSocketServerProtocolHandler(websocketPath, true));
				pipeline.addLast(new WebSocketServerCompressionHandler());
			}
		});

		// Accept backlog of 128 * 1024 = 131072 pending connections.
		b.option(ChannelOption.SO_BACKLOG, 128 * 1024);

		b.option(ChannelOption.ALLOCATOR, UnpooledByteBufAllocator.DEFAULT);

		b.option(ChannelOption.SO_BACKLOG, 128 * 1024);

		b.childOption(ChannelOption.TCP_NODELAY, true);

		b.childOption(ChannelOption.TCP_NODELAY, true);

		// Enable keepalive on accepted connections
		b.childOption(ChannelOption.SO_KEEPALIVE, true);
		b.childOption(ChannelOption.SO_REUSEADDR, true);

		b.childOption(ChannelOption.ALLOCATOR, UnpooledByteBufAllocator.DEFAULT);

		return b;
	}

	private void startHttp() throws InterruptedException {
		int port = GlobalEnvironment.getInstance().resolveInteger("${strato.http.port}");

		ServerBootstrap b = createHttpServerBootstrap(port, false);
		httpchannel = b.bind(port).sync().channel();
		System.out.println("Bound http port at 0.0.0.0:" + port);

	}

	@Override
	public void stop(BundleContext bundleContext) throws Exception {
		// Interrupt first, so a thread still in its delay returns without binding.
		if (nettyThread != null) {
			nettyThread.interrupt();
		}
		if (httpchannel != null) {
			httpchannel.close();
		}
		if (httpschannel != null) {
			httpschannel.close();
		}
		// shutdownGracefully returns at once and the groups finish closing in the background. Both
		// groups exist once start has run.
		workerGroup.shutdownGracefully();
		bossGroup.shutdownGracefully();

	}

	public static BundleContext getContext() {
		return context;
	}

}
