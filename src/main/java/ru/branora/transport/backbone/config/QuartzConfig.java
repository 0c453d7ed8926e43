package ru.branora.transport.backbone.config;

import java.util.Calendar;

import org.quartz.JobDetail;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;
import org.springframework.scheduling.quartz.JobDetailFactoryBean;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;
import org.springframework.scheduling.quartz.SimpleTriggerFactoryBean;
import org.springframework.scheduling.quartz.SpringBeanJobFactory;

import ru.branora.transport.backbone.schedule.WSExchangeJob;

@Configuration
public class QuartzConfig {
    private final static Logger log = LoggerFactory.getLogger(QuartzConfig.class);

    final ApplicationContext applicationContext;

    @Value("${offline.mode.period.seconds:300}")
    int syncDataPeriodSec;

    @Bean
    public SpringBeanJobFactory springBeanJobFactory() {
        final AutowiringSpringBeanJobFactory jobFactory = new AutowiringSpringBeanJobFactory();
        jobFactory.setApplicationContext(applicationContext);
        return jobFactory;
    }

    @Bean
    public SchedulerFactoryBean scheduler(Trigger wsExchangeTrigger
    ) {
        final SchedulerFactoryBean schedulerFactory = new SchedulerFactoryBean();
        schedulerFactory.setConfigLocation(new ClassPathResource("quartz.properties"));
        schedulerFactory.setJobFactory(springBeanJobFactory());
        schedulerFactory.setTriggers(wsExchangeTrigger);
        return schedulerFactory;
    }


    @Bean
    public JobDetailFactoryBean wsExchangeJobDetail() {
        final JobDetailFactoryBean jobDetailFactory = new JobDetailFactoryBean();
        jobDetailFactory.setJobClass(WSExchangeJob.class);
        jobDetailFactory.setName("exchangeJob");
        jobDetailFactory.setDescription("WSExchange job");
        jobDetailFactory.setDurability(true); //Keep the job stored even when no trigger points to it
        return jobDetailFactory;
    }

    @Bean
    public SimpleTriggerFactoryBean wsExchangeTrigger(JobDetail wsExchangeJobDetail) {
        System.setProperty("org.terracotta.quartz.skipUpdateCheck", "true");
        log.info("Инициализация задачи обмена документами, wsExchangeJobDetail Description: " + wsExchangeJobDetail.getDescription());

        log.info("Период публикации и получения данных: {} сек", syncDataPeriodSec);
        final SimpleTriggerFactoryBean trigger = new SimpleTriggerFactoryBean();
        trigger.setJobDetail(wsExchangeJobDetail);
        trigger.setRepeatInterval(syncDataPeriodSec * 1000);
        trigger.setRepeatCount(SimpleTrigger.REPEAT_INDEFINITELY);
        trigger.setName("exchangeTrigger");

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MILLISECOND, 5000);
        trigger.setStartTime(calendar.getTime());

        log.info("Установлен момент первого срабатывания триггера exchangeTrigger: " + calendar.getTime());

        return trigger;
    }

    public QuartzConfig(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }
}
