/*
 * Runs as an OSGi bundle activator that starts Netty web servers when the bundle starts and stops
 * them when it stops. start() builds one boss group and one worker group and shares them between a
 * plain HTTP server and an HTTPS server; each server starts only if its enabled flag resolves to
 * on, true or 1. Each accepted connection gets a pipeline of idle detection, (TLS,) HTTP codec,
 * body aggregator, chunked writer and compressor, ending in StratoWebHandler. The bundle context
 * is kept in a static field so request-time code can look up services. stop() closes the bound
 * server channels first and then shuts down both event loop groups.
 */
package com.belnonex.http.netty.v1_0_0.activate;

import com.belnonex.base.env.v1_0_0.GlobalEnvironment;
import com.belnonex.http.netty.v1_0_0.servlet.StratoWebHandler;
import com.belnonex.http.netty.v1_0_0.ssl.SSLContextFactory;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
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
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.stream.ChunkedWriteHandler;
import io.netty.handler.timeout.IdleStateHandler;

import javax.net.ssl.SSLEngine;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	/**
	 * Shared by both servers: the boss group accepts connections and the worker group runs their
	 * I/O, so stop() shuts each down once.
	 */
	private EventLoopGroup bossGroup;
	private EventLoopGroup workerGroup;
	/**
	 * Stays null unless the matching server bound during start(); stop() relies on that to skip
	 * disabled servers.
	 */
	private Channel httpchannel;
	private Channel httpschannel;
	/**
	 * Static so getContext() works without an Activator instance; it is set in start() before
	 * either server binds, so request handlers never see it null.
	 */
	private static BundleContext context;

	/*
	 * (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext bundleContext) throws Exception {
		bossGroup = new NioEventLoopGroup();
		System.out.println("Netty Http Server:Using NioEventLoopGroup() as BossGroup");
		//TODO The number of IO threads by default is {@code 2 * the number of available processors}.
		workerGroup = new NioEventLoopGroup();
		System.out.println("Netty Http Server:Using NioEventLoopGroup() as WorkerGroup");
		// Assigned before any bind, because request handling reads it through getContext().
		context = bundleContext;
		
		String sHttpEnabled = GlobalEnvironment.getInstance().resolveString("${strato.http.enabled}");
		// The HTTP server starts only when the flag resolves to on, true or 1, and likewise for
		// HTTPS below; both may run on their own ports.
		if(isTrue(sHttpEnabled)){
			startHttp();
		}
		
		String sHttpsEnabled = GlobalEnvironment.getInstance().resolveString("${strato.https.enabled}");
		if(isTrue(sHttpsEnabled)){
			startHttps();
		}
	}
	
	/**
	 * Matches "on" and "true" in any letter case but "1" exactly; null or any other value, such as
	 * "yes", gives false.
	 */
	private boolean isTrue(String b){
		if("on".equalsIgnoreCase(b) || "true".equalsIgnoreCase(b) || "1".equals(b)){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Binds the HTTPS server on the configured port and stores its channel; failing to bind within
	 * 5 seconds throws, which makes start() fail.
	 */
	private void startHttps() throws InterruptedException {
		int port = GlobalEnvironment.getInstance().resolveInteger("${strato.https.port}");
		ServerBootstrap b = new ServerBootstrap();
		
		b.group(bossGroup,workerGroup)
				.channel(NioServerSocketChannel.class)
				.childHandler(new ChannelInitializer<SocketChannel>() {
					@Override
					public void initChannel(SocketChannel ch) throws Exception {
						ChannelPipeline pipeline = ch.pipeline();
						
						// Fires an idle event after 30 seconds without reads.
						pipeline.addLast(new IdleStateHandler(30, 0, 0));

						// A fresh SSLEngine per connection, in server mode and not asking for a
						// client certificate.
						SSLEngine sslEngine = SSLContextFactory.getSslContext().createSSLEngine();
						sslEngine.setUseClientMode(false);
						sslEngine.setNeedClientAuth(false);
						// addFirst puts TLS ahead of the idle handler added just before, so the
						// final order is ssl, idle, codec, aggregator, chunked writer, compressor,
						// handler and every later handler sees decrypted bytes.
						pipeline.addFirst("ssl", new SslHandler(sslEngine));

						pipeline.addLast("http-codec", new HttpServerCodec());
						// The HTTPS server reads the same maxContentLength key as HTTP; the
						// default 16777216 is 16 × 1024 × 1024 bytes, and a non-numeric value
						// throws while the connection is being set up.
						pipeline.addLast("aggregator",new HttpObjectAggregator(Integer.parseInt(GlobalEnvironment.getInstance().get("strato.http.maxContentLength", "16777216"))));
						pipeline.addLast("http-chunked", new ChunkedWriteHandler());
						// Compresses an HttpMessage and an HttpContent in gzip or
						// deflate encoding.
						pipeline.addLast("deflater", new HttpContentCompressor());
						// Now we add a proper HTTP request handler
						pipeline.addLast("strato-handler", new StratoWebHandler());						
					}
				})
				.option(ChannelOption.SO_BACKLOG, 128)
				.childOption(ChannelOption.SO_KEEPALIVE, true)
				.option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
				.childOption(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT);

		String bind = GlobalEnvironment.getInstance().get("strato.http.bind", "0.0.0.0");
		ChannelFuture f = b.bind(bind, port);
		// await returns after at most 5000 ms even if the bind is still pending, in which case
		// isSuccess() is false and the exception below is thrown with a null cause.
		f.await(5000L);
		if (!f.isSuccess()) {
			throw new IllegalStateException("Cannot bind https port " + port, f.cause());
		}
		this.httpschannel = f.channel();
		System.out.println("Https Channel:" + httpschannel);
		System.out.println("Bound https port at 0.0.0.0:" + port);
	}

	/**
	 * Same as startHttps() except that no ssl handler is added to the pipeline.
	 */
	private void startHttp() throws InterruptedException {
		int port = GlobalEnvironment.getInstance().resolveInteger("${strato.http.port}");
		ServerBootstrap b = new ServerBootstrap();

		b.group(bossGroup, workerGroup)
				.channel(NioServerSocketChannel.class)
				.childHandler(new ChannelInitializer<SocketChannel>() {
					@Override
					public void initChannel(SocketChannel ch) throws Exception {
						ChannelPipeline pipeline = ch.pipeline();

						// Fires an idle event after 30 seconds without reads.
						pipeline.addLast(new IdleStateHandler(30, 0, 0));
						pipeline.addLast("http-codec", new HttpServerCodec());
						pipeline.addLast("aggregator", new HttpObjectAggregator(Integer.parseInt(GlobalEnvironment.getInstance().get("strato.http.maxContentLength", "16777216"))));
						pipeline.addLast("http-chunked", new ChunkedWriteHandler());
						// Compresses an HttpMessage and an HttpContent in gzip or
						// deflate encoding.
						pipeline.addLast("deflater", new HttpContentCompressor());
						// Now we add a proper HTTP request handler
						pipeline.addLast("strato-handler", new StratoWebHandler());
					}
				})
				.option(ChannelOption.SO_BACKLOG, 128)
				.childOption(ChannelOption.SO_KEEPALIVE, true)
				.option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
				.childOption(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT);

		String bind = GlobalEnvironment.getInstance().get("strato.http.bind", "0.0.0.0");
		ChannelFuture f = b.bind(bind, port);
		// The same 5-second bound wait as for HTTPS; a port already in use fails here instead of
		// later.
		f.await(5000L);
		if (!f.isSuccess()) {
			throw new IllegalStateException("Cannot bind http port " + port, f.cause());
		}
		this.httpchannel = f.channel();
		System.out.println("Http Channel:" + httpchannel);
		System.out.println("Bound http port at 0.0.0.0:" + port);
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext bundleContext) throws Exception {
		// Each channel is null when its server was disabled, so both are checked before closing.
		if(httpchannel !=null){
			httpchannel.close();
		}
		if(httpschannel !=null){
			httpschannel.close();
		}
		
		// Shut down all event loops to terminate all threads.
		workerGroup.shutdownGracefully();
		// Closing the listening channels before shutting down the groups stops new connections
		// first; shutdownGracefully returns a future that is not waited on here.
		bossGroup.shutdownGracefully();
	}

	/**
	 * Returns null until start() has run.
	 */
	public static BundleContext getContext() {
		return context;
	}
}
