/*
 * Caches one RedisLock per key, so every caller in this JVM asking for a key gets the same
 * instance.
 */
package life.itzn.redis.lock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/**
 * 分布式锁工厂
 * 同一JVM内相同键值共用一把锁，各线程共享其本地锁与id，锁的租期为60秒
 */
@Component
public class LockFactory {
    private final StringRedisTemplate redis;
    private final Map<String, RedisLock> locks = new ConcurrentHashMap<>();

    public RedisLock get(String key) {
        // computeIfAbsent gives concurrent first calls one shared lock, built with a 60-second
        // lease.
        return locks.computeIfAbsent(key, k -> new RedisLock(k, 60, TimeUnit.SECONDS, redis));
    }

    public LockFactory(StringRedisTemplate redis) {
        this.redis = redis;
    }
}
