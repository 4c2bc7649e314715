/*
 * Checks MethodLock against Redis. A separately built RedisLock holds a key the way another JVM
 * would, and the annotated methods are called against it. A method waits while the key is held and
 * writes once it is released. It fails with a message naming the key if the hold outlasts its wait
 * time. The key is the code, a colon and the SpEL value, or just the SpEL value when there is no
 * code.
 */
package life.itzn.redis.lock;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import life.itzn.redis.lock.example.LockExample;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Using LockExample as configuration brings in its scan of the lock package and Boot
 * auto-configuration; PlainKey is listed so it is a Spring bean rather than a plain object.
 */
@SpringBootTest(classes = {LockExample.class, MethodLockTest.PlainKey.class})
class MethodLockTest {
    private static final String NAME = "method-lock-test";
    private static final String OTHER_NAME = "method-lock-test-other";

    @Autowired
    private LockExample.Account account;
    @Autowired
    private PlainKey plainKey;
    @Autowired
    private StringRedisTemplate redis;

    /**
     * 无键前缀的加锁方法
     */
    static class PlainKey {
        @MethodLock(key = "#name", time = 200, unit = TimeUnit.MILLISECONDS)
        public void run(String name) {
        }
    }

    /**
     * 自带id、持有该键的另一把锁，代表另一个JVM
     */
    private RedisLock otherJvm(String key) {
        RedisLock other = new RedisLock(key, 60, TimeUnit.SECONDS, redis);
        other.lock();
        return other;
    }

    @AfterEach
    void clean() {
        account.clear(NAME);
        account.clear(OTHER_NAME);
        // Lock keys are deleted too, so a test that fails before close leaves nothing held for the
        // next test.
        redis.delete("account:" + NAME);
        redis.delete(NAME);
    }

    @Test
    void depositWaitsWhileAnotherHolderHasTheKey() throws Exception {
        RedisLock other = otherJvm("account:" + NAME);
        CompletableFuture<Void> deposit = CompletableFuture.runAsync(() -> account.deposit(NAME, 1));
        // A different name gives a different lock key, so this deposit completes while the other
        // one is blocked.
        account.deposit(OTHER_NAME, 1);
        assertEquals(1, account.balance(OTHER_NAME));
        // The blocked deposit has still not written after 500 ms, yet is within its wait time,
        // since closing other below lets it succeed.
        TimeUnit.MILLISECONDS.sleep(500);
        assertEquals(0, account.balance(NAME));
        other.close();
        deposit.get(5, TimeUnit.SECONDS);
        assertEquals(1, account.balance(NAME));
        // The annotated method releases its key on return, leaving nothing in Redis.
        assertEquals(Boolean.FALSE, redis.hasKey("account:" + NAME));
    }

    @Test
    void depositFailsWhenTheKeyStaysHeldPastItsTime() {
        RedisLock other = otherJvm("account:" + NAME);
        // other is not closed before this call, so the deposit's wait runs out and it throws
        // instead of writing.
        RuntimeException failed = assertThrows(RuntimeException.class, () -> account.deposit(NAME, 1));
        assertEquals("获取分布式锁失败，key：account:" + NAME, failed.getMessage());
        assertEquals(0, account.balance(NAME));
        other.close();
    }

    @Test
    void keyWithoutCodeIsTheSpelValue() {
        RedisLock other = otherJvm(NAME);
        RuntimeException failed = assertThrows(RuntimeException.class, () -> plainKey.run(NAME));
        // Without code there is no prefix or colon; the key is exactly the SpEL value.
        assertEquals("获取分布式锁失败，key：" + NAME, failed.getMessage());
        other.close();
    }
}
