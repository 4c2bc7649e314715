package life.itzn.redis.lock;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

/**
 * 方法级别的分布式锁注解
 *
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface MethodLock {
    /**
     * 分布式锁键值
     * 支持SpringEL表达式，使用#参数名取值
     * 例如：#user.name，取出name属性的值
     */
    String key();

    /**
     * 分布式锁键前缀，为空时只使用key
     */
    String code() default "";

    /**
     * 获取锁的最长时间，超过等待时间则获取锁失败
     */
    long time() default 60;

    /**
     * 等待时间单位，默认秒
     */
    TimeUnit unit() default TimeUnit.SECONDS;
}
