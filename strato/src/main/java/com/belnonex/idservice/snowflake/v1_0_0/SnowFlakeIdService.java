/*
 * Hands out 64-bit IDs from a Snowflake worker that is built on the first request, using a worker
 * id and a datacenter id read from the global environment, with random values from 0 to 31 when a
 * key is absent. The first call to getWorker also starts a timer that re-reads both ids every
 * refreshInterval ms and swaps in a new worker when either has changed. nextval and nextvals both
 * go through getWorker, and destroy cancels the timer.
 */
package com.belnonex.idservice.snowflake.v1_0_0;

import com.belnonex.annotation.osgi.v1_0_0.service.OsgiService;
import com.belnonex.base.env.v1_0_0.GlobalEnvironment;
import com.belnonex.base.env.v1_0_0.annotation.ConfigItem;
import com.belnonex.beans.v1_0_0.BeanLifeCycle;
import com.belnonex.idservice.api.v1_0_0.IdService;
import com.belnonex.snowflake.v1_0_0.SnowflakeIdWorker;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Snowflake算法ID服务实现
 */
@OsgiService(id = "snowflake")
public class SnowFlakeIdService implements IdService, BeanLifeCycle {

    @ConfigItem(name = "strato.idservice.snowflake.workerId", comment = "Snowflake\u951f\u65a4\u62f7workerId")
    String WORKER_ID_CONFIG;

    @ConfigItem(name = "strato.idservice.snowflake.datacenterId", comment = "Snowflake\u951f\u65a4\u62f7datacenterId")
    String DATACENTER_ID_CONFIG;

    @ConfigItem(name = "strato.idservice.snowflake.refreshInterval", comment = "Snowflake\u951f\u65a4\u62f7datacenterId\u951f\u65a4\u62f7workerId\u951f\u65a4\u62f7\u5237\u951f\u94f0\u7877\u62f7\u951f\ufffd(ms)", defaultValue = "60000")
    private int refreshInterval;

    /**
     * Volatile because the timer thread replaces this reference without taking the lock that
     * getWorker holds, and ID callers must see the swap.
     */
    private volatile SnowflakeIdWorker worker;
    private Timer timer;

    /**
     * Synchronized so that only one first caller builds the worker and starts the refresher; later
     * calls return the cached worker.
     */
    private synchronized SnowflakeIdWorker getWorker() {
        if (worker != null) {
            return worker;
        }
        int datacenterId = getDatacenterId();
        int workerId = getWorkerId();

        worker = SnowflakeIdWorker.getInstance(workerId, datacenterId);

        startRefresher();
        return worker;
    }

    private void startRefresher() {
        timer = new Timer(getClass().getName());
        // The first check runs refreshInterval ms after the first ID and then repeats at that
        // period, so with the default the first check comes after 60000 ms.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (worker != null) {
                    int datacenterId = getDatacenterId();
                    int workerId = getWorkerId();
                    // A new worker is made only when at least one of the two ids differs from
                    // those of the current worker.
                    if (datacenterId != worker.getDatacenterId() || workerId != worker.getWorkerId()) {
                        SnowflakeIdWorker newWorker = SnowflakeIdWorker.getInstance(workerId, datacenterId);
                        worker = newWorker;
                    }
                }
            }
        }, refreshInterval, refreshInterval);
    }

    /**
     * datacenterId为5位二进制，表示为：00000-11111，即最大为31
     * 如果没有配置，则产生一个随机值，以避免产生ID冲突
     * 如果配置了此值，请在集群中要保持不重复，否则会产生ID冲突
     */
    private int getDatacenterId() {
        Random r = new Random();
        // nextInt(32) gives 0 to 31, which fits the 5 bits; this value is returned only when the
        // key is absent or its value does not parse.
        int iDatacenterId = r.nextInt(32);
        String datacenterId = GlobalEnvironment.getInstance().get("strato.idservice.snowflake.datacenterId", String.valueOf(iDatacenterId));
        try {
            // A value such as "abc" fails to parse and the random value is kept, while a number
            // such as 40 is returned unchanged.
            iDatacenterId = Integer.parseInt(datacenterId);
        } catch (Exception e) {
        }
        return iDatacenterId;
    }

    /**
     * workerId为5位二进制，表示为：00000-11111，即最大为31
     * 如果没有配置，则产生一个随机值，以避免产生ID冲突
     * 如果配置了此值，请在集群中要保持不重复，否则会产生ID冲突
     */
    private int getWorkerId() {
        Random r = new Random();
        int iWorkerId = r.nextInt(32);
        String workerId = GlobalEnvironment.getInstance().get("strato.idservice.snowflake.workerId", String.valueOf(iWorkerId));
        try {
            iWorkerId = Integer.parseInt(workerId);
        } catch (Exception e) {
        }
        return iWorkerId;
    }


    @Override
    public long nextval() {
        SnowflakeIdWorker worker = getWorker();
        return worker.nextId();
    }

    @Override
    public long[] nextvals(int quantity) {
        SnowflakeIdWorker worker = getWorker();
        // A quantity of 0 gives an empty array, and a negative quantity throws
        // NegativeArraySizeException.
        long[] ret = new long[quantity];
        for (int i = 0; i < quantity; i++) {
            ret[i] = worker.nextId();
        }

        return ret;
    }

    @Override
    public void init() {

    }

    @Override
    public void destroy() {
        // The timer is null if no ID was ever requested.
        if (timer != null) {
            timer.cancel();
        }
    }

}
