/*
 * Holds references to the controller's subsystems and runs their life cycle. A constructor
 * installs a logger and registers the BouncyCastle security provider. start then builds the audio,
 * session, communicator and scenario managers and loads the configuration. Unless in BY_CLIENT
 * mode, it resolves a site number to a server host, opens the client link and local listeners, and
 * starts message handling and scenarios. Other code reaches this shared state through the getters
 * and a clock correction that shifts every reported time, and shutdown stops the parts, records
 * the exit code and closes the log last. start has to run before exec_command or shutdown, since
 * config and the managers are set only there.
 */
package ru.p5277.controller.base;

import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EProtocolType;

import java.io.File;
import java.io.FileWriter;
import java.security.Security;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import ru.p5277.controller.base.data.InformEventHandler;
import ru.p5277.controller.base.enums.EControllerType;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.Project;
import ru.p5277.controller.base.local.commands.Command;
import ru.p5277.controller.base.local.interfaces.RealInterface;
import ru.p5277.controller.base.local.orders.Order;
import ru.p5277.controller.base.local.scenarios.ScenarioDispatcher;
import ru.p5277.controller.base.log.Log;
import ru.p5277.controller.base.log.LogRecord;
import ru.p5277.controller.base.network.Client;
import ru.p5277.controller.base.network.SessionManager;
import ru.p5277.controller.base.network.TCPClient;
import ru.p5277.controller.base.network.TCPServer;
import ru.p5277.controller.base.network.UDPServer;
import ru.p5277.controller.base.network.WClient;
import ru.p5277.controller.base.services.AudioManager;

/**
 * Главный класс системы - содержит ссылки на все подсистемы
 *
 */
public class c5277_instance
{
// константы, связанные с работой системы
    public static final int CLIENT_TCP_PORT = 5277;
    /**
     * Port of the local UDP listener; 5277 above is both the local TCP listener's port and the
     * default server port used by the shorter start overloads.
     */
    public static final int CLIENT_UDP_PORT = 5282;
    public static final long INFORM_PERIOD = 300;


    /**
     * Exit codes for shutdown; shutdown() with no argument uses EXIT_STATUS_OK, and the value is
     * kept for get_exit_status.
     */
    public static final int EXIT_STATUS_OK=0;
    public static final int EXIT_STATUS_UPDATE=2;


    /**
     * Points back at this object; both constructors set it, and start passes it to WClient when
     * the protocol is UDP.
     */
    public c5277_instance inst;

    /**
     * Server port taken from the start argument, then replaced by 52770 when the site number is 0.
     */
    private int port;
    private Log log;                            // логгер
    private Config config;                      // конфигурация
    private Loader loader;                      // подсистема загрузки данных на внешние устройства
    private SessionManager session_manager;     // менеджер сессий
    private Client client = null;               // клиент сервера
    private TCPServer tcp_server;               // серверы для клиентов
    private UDPServer udp_server;
    private AudioManager audio_manager;
    private Communicator communicator = null;   // оработчик входящих сообщений
    private ScenarioDispatcher scenario_dispatcher; // диспетчер сценариев
    private String info = "";    // какие-либо особые традиционные сведения

    private boolean scenarios_logging = false;
    private boolean protocol_logging = false;
    /**
     * Taken when the object is built; get_start_timestamp adds the current time delta to it.
     */
    private long strart_timestamp = System.currentTimeMillis();  // время запуска
    /**
     * Correction in milliseconds added to the system clock by get_current_time; changed only
     * through set_time_delta.
     */
    private long time_delta = 0;

    /**
     * Resolved in start; it picks server_host and stays 0 in BY_CLIENT mode.
     */
    private int site_id;                        // на каком сайте работаем; 0-локальный сервер

    // список серверов 5277
    private HashMap<Integer,String> hosts = new HashMap<Integer,String>();

    // тип запускаемого контроллера; если null, то может быть любым
    // если BY_CLIENT, то просто используем общие функции
    private EControllerType allowed_type = null;
    /**
     * Разрешен выполнение shell-модулей
     */
    private boolean shell_exec_allowed = true;

    /**
     * компрессировать или нет трафик
     */
    private boolean traffic_compress = false;

    /**
     * watchdog файл, в который периодически записывается признак работы
     */
    private File watchdog_file = null;
    /**
     * Created by watchdog_enable only when the first write succeeds; shutdown cancels it.
     */
    private Timer watchdog_timer=null;

    /**
     * хост сервера
     */
    private String server_host = null;


    /**
     * Only stored and returned by set_me_handler and get_me_handler in this class.
     */
    private InformEventHandler ie_handler = null;
    /**
     * код завершения, заданный при shutdown
     */
    private Integer exit_status = null;
    /**
     * Bluetooth interface passed to the full start method; null when any shorter overload is used.
     */
    private RealInterface bluetooth_iface = null;



// методы получения ссылок на объекты
    public Config get_config() {return config;}
    public Loader get_loader() {return loader;}
    public UDPServer get_udp_server() {return udp_server;}
    public TCPServer get_tcp_server() {return tcp_server;}
    public Communicator get_communicator() {return communicator;}
    public ScenarioDispatcher get_scenario_dispatcher() {return scenario_dispatcher;}
    public String get_info() {return info;}
    public AudioManager get_audio_manager() {return audio_manager;}
    public SessionManager get_session_manager() {return session_manager;}
    public void set_shell_execute_alowed(boolean l_value) {shell_exec_allowed = l_value;}
    public boolean get_shell_execute_alowed() {return shell_exec_allowed;}
    public EControllerType get_allowed_type() {return allowed_type;}
    public String get_server_host() {return server_host;}
    public void set_me_handler(InformEventHandler l_me_handler) {ie_handler = l_me_handler;}
    public InformEventHandler get_me_handler() {return ie_handler;}
    public Integer get_exit_status() {return exit_status;}
    /**
     * Returns UDP until start replaces it with the protocol argument.
     */
    public EProtocolType	get_protocol_type() {return protocol_type;}
    public int get_port() {return port;}
    public RealInterface get_ext_bl_iface() {return bluetooth_iface;}

    /**
     * включить/выключить логгирование работы сценариев
     *
     * @param l_logging вкл/выкл
     */
    public void set_scenarios_logging(boolean l_logging)
    {
        scenarios_logging = l_logging;
        // toString supplies the tag "Main" used by the tagged messages of this class.
        log(ELogType.INF,toString(),"SCEANRIOS LOGGING " + (scenarios_logging ? "ENABLED" : "DISABLED"));
    }

    public boolean is_scenarios_logging()
    {
        return scenarios_logging;
    }

    /**
     * включить/выключить логгирование протокола
     *
     * @param l_logging вкл/выкл
     */
    public void set_protocol_logging(boolean l_logging)
    {
        protocol_logging = l_logging;
        log(ELogType.INF,toString(),"PROTOCOL LOGGING " + (protocol_logging ? "ENABLED" : "DISABLED"));
    }

    public boolean is_protocol_logging()
    {
        return protocol_logging;
    }

    public void set_traffic_compress(boolean l_traffic_compress)
    {
        traffic_compress = l_traffic_compress;
    }
    public boolean get_traffic_compress()
    {
        return traffic_compress;
    }

    /**
     * Shortcuts to the logger: a missing type becomes INF and a missing tag an empty string.
     */
    public void log(Object l_record)
    {
        log.log(ELogType.INF,"",l_record);
    }

    public void log(ELogType l_type,Object l_record)
    {
        log.log(l_type,"",l_record);
    }

    public void log(ELogType l_type,String l_tag,Object l_record)
    {
        log.log(l_type, l_tag, l_record);
    }

    public Log get_log() {return log;}


    /**
     * установить дельту времени
     *
     * @param l_time_delta новая дельта времени
     */
    public void set_time_delta(long l_time_delta)
    {
// дельта меняется, только если она отличается от текущей больше чем на 22.5 секунды

        if (Math.abs(time_delta - l_time_delta) > 22500.0F)
        {
            // The message shows the time still corrected by the old delta, because the new one is
            // stored afterwards. With a current delta of 0, a new value of 20000 ms is ignored
            // while 30000 ms is applied.
            log("***Changed time delta:" + Long.toString(l_time_delta) + ", now is:" + Long.toString(System.currentTimeMillis()+time_delta));        
            time_delta = l_time_delta;
        }
    }

    /**
     * включение файла watchdog
     *
     * @param l_filename имя файла
     */

    public void watchdog_enable(String l_filename)
    {
        try
        {
            // Writes "1" at once, then "." every five seconds after a five-second delay, and
            // shutdown writes "V"; each FileWriter truncates, so the file holds only the latest
            // mark.
            watchdog_file = new File(l_filename);
            FileWriter fw = new FileWriter(watchdog_file);
            fw.write("1");
            fw.close();
            log(ELogType.INF,"Watchdog enabled");

            // If the first write throws, control jumps to the catch before this, no timer exists
            // and shutdown skips the watchdog step.
            watchdog_timer = new Timer("Watchdog timer");
            watchdog_timer.scheduleAtFixedRate(new TimerTask() {

                public void run()
                {
                    // A failed rewrite is only logged, so the timer keeps firing at the next
                    // period.
                    try (FileWriter fw = new FileWriter(watchdog_file))
                    {
                        fw.write(".");
                    } catch (Exception ex)
                    {
                        log(ELogType.ERR,ex);
                    }
                }
            }, 5000, 5000);

        } catch (Exception ex)
        {
            log(ELogType.ERR,ex);
        }
    }

    /**
     * Выполнение Order на объекте
     * 
     */
    public void exec_order(Order l_order)
    {
        // Any exception from the order is logged as an error and not rethrown, so the caller never
        // sees it.
        try
        {
            log("Executing " + l_order.toString());
            l_order.exec();
        } catch (Exception ex)
        {
            log(ELogType.ERR, ex);
        }
    }

    /**
     * вполнение команд контроллера.
     *
     * @param l_command команда для выполнения, сохранения, запуска, опроса и прочего
     */

    public void exec_command(Command l_command)
    {
        // Looks the device up by the command's device id in the loaded project's device map, which
        // needs config set by start.
        Device device = config.get_project().get_devices().get(l_command.get_device_id());
        // A command for a device the project does not hold is dropped, so the caller goes on
        if (null == device)
        {
            log(ELogType.WRN, toString(), "no device " + l_command.get_device_id());
            return;
        }
        // The command is queued on the device first, so the immediate inquiry that follows finds
        // it waiting.
        device.add_command(l_command);
// не ждем inform'a, посылаем немедленно!
        device.inquiry_request(false);
    }


    public long get_current_time()
    {
        // Example: a system clock of 1000000 with a delta of -500 gives 999500.
        return System.currentTimeMillis() + time_delta;
    }

    public long get_time_delta()
    {
        return time_delta;
    }

    public long get_start_timestamp()
    {
        // Uses the current delta, so the reported start time moves whenever set_time_delta applies
        // a new value.
        return strart_timestamp + time_delta;
    }


    /**
     * Lightweight constructor: the logger discards every record and its get_records returns null,
     * and no subsystem exists until start.
     */
    public c5277_instance() throws Exception
    {
        inst = this;
        info = "";
        log = new Log()
        {

            public LinkedList<LogRecord> get_records()
            {
                return null;
            }

            public void put_record(LogRecord l_record)
            {
            }

            public void set_informed(Collection<LogRecord> l_records)
            {
            }

            public void log(ELogType l_type, String l_tag, Object l_record)
            {
            }
        };
// немедленно регистрируем BouncyCastle
        Security.addProvider(new BouncyCastleProvider());
    }

// ---------------------------------------------------------------------------------------------------------------
// Основной конструктор
// ---------------------------------------------------------------------------------------------------------------
    public c5277_instance(Log l_log, String l_info) throws Exception
    {
        // The logger is stored first because the version lines right after are written through it.
        // Security.addProvider does not add a provider whose name is already installed, so later
        // instances leave the provider list unchanged.
        inst = this;
        log = l_log;
        log(ELogType.INF,toString(),"---c5277_lib, v." + VERSION + "---------");
        log(ELogType.INF,toString(),"---c5277_interfaces, v.0.1.6---------");
        log(ELogType.INF,toString(),"LOG LEVEL " + log.get_level().toString());
        info = l_info;
// немедленно регистрируем BouncyCastle
        Security.addProvider(new BouncyCastleProvider());
 
    }

    /**
     * Library version printed by the main constructor.
     */
    public static final String VERSION = "0.10";

    /**
	 * протокол для обмена данными
	 */
	private EProtocolType protocol_type = EProtocolType.UDP;

    public void start(int l_site_id,
                         Config l_config,
                         Loader l_loader) throws Exception
    {
        // Defaults: server port 5277, any controller type, no Bluetooth interface and UDP.
        start(	l_site_id,
        		CLIENT_TCP_PORT,
        		l_config,
        		l_loader,
        		null,
        		null,
                EProtocolType.UDP);
    }

    public void start(int l_site_id,
            			Config l_config,
            			Loader l_loader,
            			EControllerType l_allowed_type) throws Exception
	{
		// Same defaults as the three-argument form, plus a controller type.
		start(	l_site_id,
				CLIENT_TCP_PORT,
				l_config,
				l_loader,
				l_allowed_type,
				null,
				EProtocolType.UDP);
	}

    public void start(int l_site_id,
						int l_port,
						Config l_config,
						Loader l_loader,
						EControllerType l_allowed_type) throws Exception
	{
		// Takes the server port explicitly, still with UDP and no Bluetooth interface.
		start(	l_site_id,
				l_port,
				l_config,
				l_loader,
				l_allowed_type,
				null,
				EProtocolType.UDP);
	}

    public void start(int l_site_id,
			int l_port,
			Config l_config,
			Loader l_loader,
			EControllerType l_allowed_type,
			EProtocolType l_protocol_type) throws Exception
	{
		// This overload forwards a chosen protocol; the Bluetooth interface is still null.
		start(	l_site_id,
				l_port,
				l_config,
				l_loader,
				l_allowed_type,
				null,
				l_protocol_type);
	}
    
    /**
     * основной запуск
     *
     * @param l_site_id номер сайта; -1 - взять из ресурсов или по умолчанию
     * @param l_port на каком порту работать
     * @param l_config конфигурация
     * @param l_loader объект-загрузчик на внешние устройства, может быть null
     * @param l_allowed_type тип запускаемого контроллера
     * EControllerType.CLOUD - облачный сервис
     * @param l_protocol_type используемый протокол обмена
     * @param l_ext_bl_iface блютус интерфейс
     * @throws java.lang.Exception ошибка при конфигурировании или запуске
     */

    public void start(  int l_site_id,
                        int l_port,
                        Config l_config,
                        Loader l_loader,
                        EControllerType l_allowed_type,
                        RealInterface l_ext_bl_iface,
                        EProtocolType l_protocol_type) throws Exception
    {
        // The subsystems are built before the configuration is assigned and loaded, so their
        // constructors get this instance while config may not yet be set.
        allowed_type = l_allowed_type;
        bluetooth_iface = l_ext_bl_iface;

        audio_manager = new AudioManager(this);
        session_manager = new SessionManager(this);
        communicator = new Communicator(this);
        scenario_dispatcher = new ScenarioDispatcher(this);
		protocol_type = l_protocol_type;
        port = l_port;

        loader = l_loader;

        config = l_config;
        // A failure in load propagates out of start, and nothing after it runs.
        config.load();


        // BY_CLIENT only logs: no site lookup, client, listeners, communicator or scenario start,
        // so site_id keeps its value and server_host stays as it was.
        if ((null != l_allowed_type) && (EControllerType.BY_CLIENT == l_allowed_type))
        {
            log(ELogType.INF,toString(),"---BY_CLIENT MODE");
        }
        else
        { // CLOUD и другие варианты
            // Site number priority: config, then the argument, then /resources/siteid.txt, then
            // /siteid.txt, then 1; -1 means unset at the first two steps. Example: config -1 and
            // argument 3 give site 3.
            if (-1 != config.get_site_id())
            {
                site_id = config.get_site_id();
                log(ELogType.INF,toString(),"---SITE ID:" + Integer.toString(site_id) + " from config ---------");
            }
            else
            {
                if (-1 != l_site_id)
                {
                    site_id = l_site_id;
                    log(ELogType.INF,toString(),"---SITE ID:" + Integer.toString(site_id) + " from app ---------");
                }
                else
                {
                    // A missing resource makes getResourceAsStream return null, and the Scanner
                    // constructor then throws, so control falls to the next source; a file without
                    // a leading integer fails the same way through nextInt.
                    try (Scanner sc = new Scanner(this.getClass().getResourceAsStream("/resources/siteid.txt")))
                    {
                        site_id = sc.nextInt();
                        log(ELogType.INF,toString(),"---SITE ID:" + Integer.toString(site_id) + " from resource ---------");
                    } catch (Exception ex)
                    {
                        try (Scanner sc = new Scanner(this.getClass().getResourceAsStream("/siteid.txt")))
                        {
                            site_id = sc.nextInt();
                            log(ELogType.INF,toString(),"---SITE ID:" + Integer.toString(site_id) + " from resource ---------");
                        } catch (Exception ex2)
                        {
                            site_id = 1;
                            log(ELogType.INF,toString(),"---SITE ID:" + Integer.toString(site_id) + " default ---------");
                        }
                    }
                }
            }
            server_host = null;
            // Maps the site number to a host; site 0 also forces port 52770, while sites 1 to 3
            // keep the port argument.
            switch (site_id)
            {
                case 0:
                    server_host = "localhost";
                    port = 52770;
                    break;
                case 1:
                    server_host = "main.example";
                    break;
                case 2:
                    server_host = "lab.example";
                    break;
                case 3:
                    server_host = "stud.lab.example";
                    break;
                default:
                    break;
            }
            // A site number outside 0 to 3 stops start here, before any network object is made.
            if (null == server_host)
            {
                throw new Exception("Unknkown host, site_id:" + Integer.toString(site_id));
            }


            // открываем связь с сервером:  UDP или TCP
            log(ELogType.INF,toString(),"Server address: " + server_host + ":" + port + "[" + protocol_type + "]");

            // UDP selects WClient, any other protocol value TCPClient, both given the resolved
            // host and port.
            client = (EProtocolType.UDP == protocol_type ? new WClient(inst,server_host,port) : new TCPClient(this,server_host,port));

            // если не CLOUD, то открываем наши серверы UDP,TCP
            if ((null == allowed_type) || (EControllerType.CLOUD != allowed_type))
            {
                // The local servers listen on CLIENT_TCP_PORT (5277) and CLIENT_UDP_PORT (5282);
                // l_port does not affect them.
                tcp_server = new TCPServer(this,CLIENT_TCP_PORT);
                udp_server = new UDPServer(this,CLIENT_UDP_PORT);
            }

            // стартуем наше общение
            communicator.start(client);

            // стартуем сценарии
            scenario_dispatcher.start();
        }

    }

    public void shutdown()
    {
        shutdown(EXIT_STATUS_OK);
    }

    public void shutdown(int l_exit_status)
    {
        // Recorded before anything is stopped; it stays null if shutdown never runs.
        exit_status=l_exit_status;
        log(ELogType.DBG, "Shutdown... with code "+Integer.toString(exit_status));

        // Message handling and scenarios stop first, then a one-second pause, with any
        // interruption ignored, comes before the client and listeners are closed.
        communicator.shutdown();
        scenario_dispatcher.shutdown();

        try
        {
            Thread.sleep(1000);
        }
        catch (Exception e){}

        // The client and listeners are not created in BY_CLIENT mode, and the listeners not in
        // CLOUD mode, hence the null checks.
        if (null != client)
        {
            client.disconnect();
        }

        if (null != tcp_server)
        {
            tcp_server.shutdown();
        }
        if (null != udp_server)
        {
            udp_server.shutdown();
        }

        // Relies on config having been set by start; the project itself may be null.
        Project project = config.get_project();

        if (null != project)
        {
            project.disable();
        }

        // Runs only when watchdog_enable created the timer; cancelling first stops later ticks
        // from overwriting the final "V".
        if (null != watchdog_timer)
        {
            watchdog_timer.cancel();

            try
            {
                // заменяем содержимое файла на "V" - признак корректного завершения работы
                FileWriter fw = new FileWriter(watchdog_file);
                fw.write("V");
                fw.close();
                log(ELogType.DBG, "Watchdog stopped");
            } catch (Exception ex)
            {
                log(ELogType.ERR,ex);
            }
        }

// напоследок - закрываем логгер
        log.finish();
    }

    @Override
    public String toString()
    {
        // Used as the tag of this class's log messages.
        return "Main";
    }
}
