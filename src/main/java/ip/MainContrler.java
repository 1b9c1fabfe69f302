/*
 * Runs queued commands one at a time on a single worker thread, in the order appendCommand
 * received them. The loop stops after it executes a StopServiceAndExitCommand and then exits the
 * JVM. An exception from any command instead runs a StopServiceCommand with no callback and also
 * exits.
 */
package ip;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MainContrler implements Runnable{
	
	private BlockingQueue<Command> queue = null;
	private Logger log = Logger.getLogger("ifw.sslvpn.esap.huawei.www");
	
	public MainContrler() {
		queue = new LinkedBlockingQueue<Command>();
	}
	
	@Override
	public void run() {
		try {
			Command cmd = null;
			
			setDefaultUncaughtExceptionHandle();
			// 接收指令并且执行。
			do {
				// take blocks until a command is available.
				cmd = queue.take();
				cmd.execute();		
			} while (!(cmd instanceof StopServiceAndExitCommand));
			
			log.log(Level.INFO, "StopServiceAndExitCommand");
					
			// 退出JVM
			Runtime.getRuntime().exit(0);

		} catch (Exception e) {
			log.log(Level.INFO, "MainContrler got exception and exit jvm:", e);
			// A null callback turns off page notification during this cleanup.
			StopServiceCommand cmd = new StopServiceCommand(null);
			cmd.execute();
			Runtime.getRuntime().exit(0);
		}
	}

	
	/**
	 * The queue is unbounded, so put never waits for space; if the calling thread is interrupted,
	 * the command is dropped after being logged.
	 */
	public void appendCommand(Command cmd) {
		try {
			queue.put(cmd);
		} catch (InterruptedException e) {
			log.log(Level.WARNING, "appendCommand error", e);
			e.printStackTrace();
		}
	}
	
	/**
	 * 设置未捕获异常处理，防止有未预料的异常，导致程序异常退出
	 */
	private void setDefaultUncaughtExceptionHandle() {
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread t, Throwable e) {
				log.log(Level.SEVERE, "uncaughtException", e);
			}
		});
	}	
}
