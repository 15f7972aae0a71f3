/*
 * Exercises the base container machinery: loading a properties file that does not exist, a request
 * to a service name no container defines, stopping an operator thread, and request IDs drawn on
 * several threads at once.
 */
package org.lorbevel.blueprint.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.lorbevel.blueprint.logger.SimplePrintLogger;

/**
 * Containers, their operators and requests, on which the services of every part run
 */
public class ContainerTest
{
	@Test
	public void missingPropertiesFileIsABluePrintExceptionBeforeAnyLoggerIsSet()
	{
		// With the logger cleared, loadProperties must still report the missing file, and it must
		// do so by throwing.
		Container.setLogger(null);
		Exception e = assertThrows(BluePrintException.class, () -> Container.loadProperties("no/such/blueprint.properties"));
		assertTrue(e.getMessage().contains("Cound not load properties file from no/such/blueprint.properties"), e.getMessage());
	}

	@Test
	public void requestForAnUnknownServiceFaultsAndAStoppedOperatorEnds() throws Exception
	{
		Container.setLogger(new SimplePrintLogger(new Properties()));
		Container container = new Container(OPTYPE.DV, "base", 1);
		AtomicInteger answers = new AtomicInteger();
		Service caller = new Service("Caller", container) {
			@Override
			public void doWork(Request a_request)
			{
			}

			@Override
			protected synchronized void done(Request a_request)
			{
				answers.incrementAndGet();
				super.done(a_request);
			}
		};
		Request r = new Request(OPTYPE.DV, "base", "NoSuchService", caller);
		caller.request(r);
		// Once response returns for this ID, the request must already carry FAULT and an exception
		// naming the missing service.
		caller.response(r.getID());
		assertEquals(Request.Status.FAULT, r.getStatus());
		assertTrue(r.getFaultException().getMessage().contains("No Service defined with ID NoSuchService"));

		Operator operator = container.operators.get(0);
		// The container's single operator must end within five seconds of an interrupt, and done
		// must have run exactly once, for the faulted request.
		operator.interrupt();
		operator.join(5000);
		assertFalse(operator.isAlive());
		assertEquals(1, answers.get());
	}

	@Test
	public void requestsMadeAtOnceOnSeveralThreadsHaveTheirOwnIDs() throws Exception
	{
		Set<Long> ids = ConcurrentHashMap.newKeySet();
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			threads[t] = new Thread(() -> {
				// Four threads each create 50000 requests; 200000 distinct IDs in the set means no
				// ID was handed out twice.
				for (int n = 0; n < 50000; n++)
					ids.add(new Request(OPTYPE.DV, "Any", null).getID());
			});
			threads[t].start();
		}
		for (Thread t : threads)
			t.join();
		assertEquals(4 * 50000, ids.size());
	}
}
