package com.galrivio.bip.components.influx.client;

import com.influxdb.client.InfluxDBClient;
import com.influxdb.client.TasksApi;
import com.influxdb.client.domain.Task;
import com.influxdb.client.domain.TaskStatusType;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Keeps the InfluxDB tasks of the configured organisation. A task belongs to the bucket its Flux
 * reads from; its name and schedule come from the "option task" line of the Flux.
 */
@Service
public class InfluxDbTaskMaintenance {

	private static final Logger LOG = LoggerFactory.getLogger(InfluxDbTaskMaintenance.class);

	@Autowired
	private InfluxDBClientService influxDBClientService;

	/**
	 * The tasks whose Flux reads from the bucket.
	 */
	public List<Task> getTasks(String bucketName) {
		// The closing quote is part of the match, so bucket "events" does not pick up a Flux that
		// reads "events2". The match is on the exact text, spacing included: a Flux written as
		// from(bucket:"events") is not found.
		String source = "from(bucket: \"" + bucketName + "\")";
		try (InfluxDBClient client = influxDBClientService.getInfluxClient(bucketName)) {
			// Lists every task of the organisation and keeps those whose Flux names the bucket. A
			// task without Flux is skipped rather than failing the filter.
			return client.getTasksApi().findTasksByOrganizationID(influxDBClientService.getOrganization(client).getId()).stream()
					.filter(task -> task.getFlux() != null && task.getFlux().contains(source)).toList();
		}
	}

	/**
	 * Creates an active task from the Flux script.
	 */
	public Task createTask(String fluxScript) {
		try (InfluxDBClient client = influxDBClientService.getInfluxClient(null)) {
			Task task = new Task();
			task.setOrgID(influxDBClientService.getOrganization(client).getId());
			task.setFlux(fluxScript);
			task.setStatus(TaskStatusType.ACTIVE);
			// No name or schedule is set here; both come from the Flux's "option task" line, so
			// the created task is the one to read the name from.
			Task created = client.getTasksApi().createTask(task);
			LOG.info("Task {} created", created.getName());
			return created;
		}
	}

	/**
	 * Replaces the Flux script of the bucket's task of that name.
	 */
	public void updateTask(String fluxScript, String bucketName, String taskName) {
		// Every task of the bucket with that name is rewritten, not only the first. When none is
		// found, only a warning is logged and nothing is created.
		List<Task> tasks = getTasks(bucketName).stream().filter(task -> taskName.equals(task.getName())).toList();
		if (tasks.isEmpty()) {
			LOG.warn("Task {} of bucket {} not found", taskName, bucketName);
			return;
		}
		try (InfluxDBClient client = influxDBClientService.getInfluxClient(bucketName)) {
			TasksApi tasksApi = client.getTasksApi();
			for (Task task : tasks) {
				task.setFlux(fluxScript);
				tasksApi.updateTask(task);
			}
		}
	}

	/**
	 * Deletes the bucket's task with that id or, failing that, the tasks with that name.
	 */
	public void deleteTask(String bucketName, String taskIdOrName) {
		List<Task> tasks = getTasks(bucketName);
		// A match on id wins. The name is tried only when no id matches, and then every task
		// sharing that name is deleted. When nothing matches, the call deletes nothing and logs
		// nothing.
		List<Task> matching = tasks.stream().filter(task -> taskIdOrName.equals(task.getId())).toList();
		if (matching.isEmpty()) {
			matching = tasks.stream().filter(task -> taskIdOrName.equals(task.getName())).toList();
		}
		try (InfluxDBClient client = influxDBClientService.getInfluxClient(bucketName)) {
			TasksApi tasksApi = client.getTasksApi();
			for (Task task : matching) {
				tasksApi.deleteTask(task.getId());
				LOG.info("Task {} deleted", task.getName());
			}
		}
	}
}
