/*
 * Tests that CloudSecurityExecutor and the TraceableCloudSecurityExecutor factories run tasks with
 * the submitter's principal, team and MDC request id, and that a plain pool thread keeps its own
 * team. The BeforeEach sets an authentication and an MDC requestId on the test thread. whoAndWhere
 * reports the user, the team id and the request id as the running thread sees them. The single
 * pool is shut down after each test.
 */
package cloud.belvitro.security.executor;

import cloud.belvitro.example.ExampleApplication;
import cloud.belvitro.security.auth.PrincipalHolder;
import cloud.belvitro.security.auth.token.JwtTokenApi;
import cloud.belvitro.security.auth.token.service.AuthenticationTokenService;
import cloud.belvitro.security.team.TeamHolder;
import cloud.belvitro.security.team.TeamWithGroups;

import com.google.common.util.concurrent.MoreExecutors;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.core.context.SecurityContextHolder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SpringBootTest(classes = ExampleApplication.class, properties = "security.jwt.secret=test-secret")
class CloudSecurityExecutorTest {

    @Autowired
    private BeanFactory beanFactory;
    @Autowired
    private AuthenticationTokenService authenticationTokenService;
    @Autowired
    private JwtTokenApi jwtTokenApi;
    @Autowired
    private PrincipalHolder principalHolder;
    @Autowired
    private TeamHolder teamHolder;

    /**
     * A single thread, so the team set at the start of the first test is on the same thread that
     * later plain submissions run on. JUnit creates a new test instance for each test, so each
     * test gets a new pool.
     */
    private final ExecutorService pool = Executors.newSingleThreadExecutor();
    /**
     * Prints "none" for a missing user or team, while MDC.get gives null for a missing key, which
     * prints as "null".
     */
    private final Callable<String> whoAndWhere = () -> principalHolder.getIdOptional().orElse("none") + " "
            + teamHolder.getIdOptional().orElse("none") + " " + MDC.get("requestId");

    @BeforeEach
    void authenticate() {
        // Only an authentication is set; the team of the test thread comes from its current team,
        // which is why clearing the context at the end of the first test also empties the team
        // holder.
        SecurityContextHolder.getContext().setAuthentication(
                authenticationTokenService.getAuthToken(jwtTokenApi.getJwtToken("alice"), null, "acme", null));
        MDC.put("requestId", "r1");
    }

    @AfterEach
    void clear() {
        SecurityContextHolder.clearContext();
        MDC.clear();
        pool.shutdown();
    }

    @Test
    void taskRunsWithTheSubmittersContextAndThePoolThreadGetsItsOwnBack() throws Exception {
        // Puts a team straight into the pool thread's holder; get() waits until it is set before
        // the executor is used.
        pool.submit(() -> teamHolder.set(new TeamWithGroups("t-pool", "pool"))).get();
        CloudSecurityExecutor executor = new CloudSecurityExecutor(pool, teamHolder, CloudSecurityExecutor.KEEP_AUTHENTICATION);
        // The wrapped task sees the submitter's user, team and request id, even though its thread
        // holds a different team.
        assertEquals("alice team-acme r1", executor.submit(whoAndWhere).get());
        // After the wrapped task, the pool thread still has its own team and has no user and no
        // MDC, so the wrapped task's values did not stay on the thread.
        assertEquals("none t-pool null", pool.submit(whoAndWhere).get());

        CloudSecurityExecutor dropping = new CloudSecurityExecutor(pool, teamHolder, CloudSecurityExecutor.DROP_AUTHENTICATION);
        // DROP_AUTHENTICATION removes only the user; the team and the request id still go with the
        // task.
        assertEquals("none team-acme r1", dropping.submit(whoAndWhere).get());

        // The direct executor runs tasks on the calling thread, and the two-argument constructor
        // fixes the authentication current at this line.
        CloudSecurityExecutor direct = new CloudSecurityExecutor(MoreExecutors.newDirectExecutorService(), teamHolder);
        assertEquals("alice team-acme r1", direct.submit(whoAndWhere).get());
        SecurityContextHolder.clearContext();
        assertTrue(teamHolder.getOptional().isEmpty());
    }

    @Test
    void checkedExceptionOfCallableComesOutWrappedInRuntimeException() {
        // The two-argument constructor fixes the authentication current when the executor is
        // built; this test checks only how exceptions come out.
        CloudSecurityExecutor executor = new CloudSecurityExecutor(pool, teamHolder);
        ExecutionException thrown = assertThrows(ExecutionException.class,
                () -> executor.submit((Callable<String>) () -> { throw new IOException("disk"); }).get());
        // A checked exception from the callable reaches get() as a RuntimeException, with the
        // original exception as its cause.
        assertEquals(RuntimeException.class, thrown.getCause().getClass());
        assertEquals(IOException.class, thrown.getCause().getCause().getClass());
    }

    @Test
    void tracedExecutorsRunOnNamedThreadsWithTheSubmittersContext() throws Exception {
        // The thread name shows which factory's threads ran the task, since each factory gets its
        // own prefix.
        Callable<String> threadAndContext = () -> Thread.currentThread().getName() + " " + whoAndWhere.call();
        List<CloudSecurityExecutor> executors = List.of(
                TraceableCloudSecurityExecutor.traceableNamedCachedExecutor(beanFactory, "cached-", teamHolder),
                TraceableCloudSecurityExecutor.traceableNamedCachedExecutorWithFixedThreads(beanFactory, "fixed-", teamHolder, 2),
                TraceableCloudSecurityExecutor.traceableNamedCachedExecutorNoAuthentication(beanFactory, "anonymous-", teamHolder));
        List<String> results = List.of(executors.get(0).submit(threadAndContext).get(),
                executors.get(1).submit(threadAndContext).get(), executors.get(2).submit(threadAndContext).get());
        // These executors are not the pool field, so the AfterEach does not shut them down.
        executors.forEach(ExecutorService::shutdown);
        // Thread numbers are not fixed, so the name is matched with a pattern.
        assertTrue(results.get(0).matches("cached-\\d+ alice team-acme r1"), results.get(0));
        assertTrue(results.get(1).matches("fixed-\\d+ alice team-acme r1"), results.get(1));
        // The executor without authentication drops only the user, as DROP_AUTHENTICATION does.
        assertTrue(results.get(2).matches("anonymous-\\d+ none team-acme r1"), results.get(2));
    }
}
