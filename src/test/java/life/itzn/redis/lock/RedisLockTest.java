/*
 * Exercises RedisLock through LockFactory against a live Redis. A second lock on the same key,
 * built with its own id, plays another JVM. The tests show that a holder blocks other lockers
 * until it closes, and that tryLock answers false rather than throwing while the key is held.
 * Redis errors surface as exceptions and release the local lock. Reentry keeps the key until the
 * last unlock, the key carries the 60-second lease, and unlocks fail once the key is gone or owned
 * by another id.
 */
package life.itzn.redis.lock;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The context holds only LockFactory plus Redis auto-configuration, which supplies the
 * StringRedisTemplate.
 */
@SpringBootTest(classes = LockFactory.class)
@ImportAutoConfiguration(RedisAutoConfiguration.class)
class RedisLockTest {
    private static final String KEY = "redis-lock-test";

    @Autowired
    private LockFactory lockFactory;
    @Autowired
    private StringRedisTemplate redis;

    /**
     * 自带id的另一把锁，代表另一个JVM
     */
    private RedisLock otherJvm() {
        return new RedisLock(KEY, 60, TimeUnit.SECONDS, redis);
    }

    @AfterEach
    void clean() {
        redis.delete(KEY);
    }

    @Test
    void lockWaitsUntilTheOtherHolderCloses() throws Exception {
        RedisLock lock = lockFactory.get(KEY);
        // The factory hands back the same cached instance for the same key.
        assertSame(lock, lockFactory.get(KEY));
        RedisLock other = otherJvm();
        other.lock();
        // other holds the key, so lock() in a second thread must block until other closes.
        assertWaitsUntilClosed(other, () -> {
            lock.lock();
            lock.unlock();
        });
        // The roles swap: the factory lock now holds the key and other's lockInterruptibly must
        // wait.
        lock.lock();
        assertWaitsUntilClosed(lock, () -> {
            other.lockInterruptibly();
            other.close();
        });
    }

    /**
     * 另一线程加锁，直到持有者释放才能获取
     */
    private static void assertWaitsUntilClosed(RedisLock holder, Runnable locking) throws Exception {
        CompletableFuture<Void> locked = CompletableFuture.runAsync(locking);
        // 300 ms is taken as long enough for an unblocked locking call to have finished.
        TimeUnit.MILLISECONDS.sleep(300);
        assertFalse(locked.isDone());
        holder.close();
        // The waiting thread must then acquire within 5 seconds, or get throws TimeoutException
        // and the test fails.
        locked.get(5, TimeUnit.SECONDS);
    }

    @Test
    void tryLockAnswersFalseWhileTheOtherHolderHasTheKey() throws Exception {
        RedisLock lock = lockFactory.get(KEY);
        RedisLock other = otherJvm();
        other.lock();
        // Both the immediate and the timed attempt answer false while another id owns the key.
        assertFalse(lock.tryLock());
        assertFalse(lock.tryLock(200, TimeUnit.MILLISECONDS));
        other.close();
        // 键类型不对时Redis报错
        redis.opsForList().leftPush(KEY, "not a lock");
        assertThrows(RuntimeException.class, lock::tryLock);
        assertThrows(RuntimeException.class, () -> lock.tryLock(200, TimeUnit.MILLISECONDS));
        // lock and lockInterruptibly also throw rather than waiting forever on a key they cannot
        // read.
        assertThrows(RuntimeException.class, lock::lock);
        assertThrows(RuntimeException.class, lock::lockInterruptibly);
        redis.delete(KEY);
        // 获取失败后不再持有本地锁，另一线程也能获取
        assertTrue(CompletableFuture.supplyAsync(() -> {
            // The lock is closed by the same thread that took it, before that thread ends.
            try (lock) {
                return lock.tryLock();
            }
        }).get(5, TimeUnit.SECONDS));
        // Back in the test thread the same instance can be taken and closed again through both
        // tryLock forms.
        assertTrue(lock.tryLock());
        lock.close();
        assertTrue(lock.tryLock(200, TimeUnit.MILLISECONDS));
        lock.close();
    }

    @Test
    void reentryKeepsTheKeyUntilTheLastUnlock() {
        RedisLock lock = lockFactory.get(KEY);
        lock.lock();
        // tryLock on a lock this thread already holds succeeds, so it is reentrant for its holder.
        assertTrue(lock.tryLock());
        lock.unlock();
        // One unlock of two leaves the Redis key in place; only the second removes it.
        assertEquals(Boolean.TRUE, redis.hasKey(KEY));
        lock.unlock();
        assertEquals(Boolean.FALSE, redis.hasKey(KEY));
    }

    @Test
    void keyExpiresAfterTheLeaseAndLateUnlocksFail() {
        RedisLock lock = lockFactory.get(KEY);
        long before = System.currentTimeMillis();
        lock.lock();
        long ttl = redis.getExpire(KEY, TimeUnit.MILLISECONDS);
        assertTrue(ttl > 0 && ttl <= 60_000, "ttl " + ttl);
        // getMaxLockTime is an epoch-millisecond deadline lying between the time before lock plus
        // 60 s and now plus 60 s.
        assertTrue(lock.getMaxLockTime() >= before + 60_000);
        assertTrue(lock.getMaxLockTime() <= System.currentTimeMillis() + 60_000);

        // Removing the key as an expired lease would makes unlock fail with the lapsed message.
        redis.delete(KEY);
        assertEquals("释放锁失效，key：" + KEY, assertThrows(RuntimeException.class, lock::unlock).getMessage());
        lock.lock();
        // Overwriting the value with another id makes unlock fail with the conflict message.
        redis.opsForValue().set(KEY, "another id");
        assertEquals("释放锁冲突，key：" + KEY, assertThrows(RuntimeException.class, lock::unlock).getMessage());
    }
}
