/*
 * Builds and runs the main application window: it loads configuration as key=value properties over
 * HTTP, lays out a menu bar, toolbar, internal-frame desktop and status bar, then locks everything
 * until a login frame calls finalizarLogin. After login, menu items and toolbar buttons open
 * internal frames by class name through reflection: a SwingWorker picks a constructor off the
 * event thread, and instanciarNoEdt runs that constructor on it. A background thread fills the
 * status bar by opening and closing a database connection and an FTP connection built from the
 * loaded properties. The loaded properties are shared by the title, status checks and getConexao,
 * so the constructor must load them before building anything else.
 */
import com.google.gson.annotations.SerializedName;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.BorderFactory;
import javax.swing.DefaultDesktopManager;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;

/**
 * Main frame and owner of the loaded configuration, the logged-in user and the desktop where every
 * module frame is shown.
 */
public class TelaPrincipal extends JFrame {
    private JDesktopPane desktopPane;
    private JMenuBar menuBarPrincipal;
    private JToolBar barraFerramentas;
    /**
     * Status bar labels are created in criarBarraStatusWindows and later rewritten by the login,
     * timer and connection-check code.
     */
    private JLabel lblStatusBanco, lblStatusFtp, lblExercicio, lblContadorJanelas, lblUsuarioNome, lblUsuarioTipo, lblDataHora;
    private JPanel painelStatus;

    /**
     * Both stay null until finalizarLogin runs; nomeUsuarioLogado is passed to module
     * constructors, so frames opened before login would receive null.
     */
    private String nomeUsuarioLogado, tipoAcessoLogado;
    private static final String URL_PARAMETROS = "http://aplicacao.parametros.example/sigmus/includes/parametros.php";
    /**
     * Filled once by carregarParametrosDaWeb and read afterwards for the keys versao, exercicio,
     * db.host, db.port, db.name, db.user, db.pass, ftp.host, ftp.user and ftp.pass.
     */
    private Properties parametrosSistema;
    /**
     * Its bytes, in the platform charset, are the AES key for decrypt and getConexao, so their
     * count must be 16, 24 or 32 or every decryption fails.
     */
    private static final String SECRET_KEY = "CHANGE_ME_16BYTE";
    /**
     * Prefixed to each class name before Class.forName in carregarFramePorId.
     */
    private static final String PACOTE_VIEW = "";

    /**
     * Builds the whole window in a fixed order: configuration first (the process exits if it
     * cannot be loaded), then status bar, menus and toolbar, then the desktop.
     * setSistemaAtivo(false) runs only after menus and toolbar exist, and the frame is shown
     * before the login is queued.
     */
    public TelaPrincipal() {
        try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); } catch (Exception e) { e.printStackTrace(); }
        // Nothing else can be built without the properties, because the title, status checks and
        // connections all read them, so a failed load ends the process with status 1.
        if (!carregarParametrosDaWeb()) { System.exit(1); }
        String versaoSistema = parametrosSistema.getProperty("versao", "5.00");
        setTitle("SIGMUS v" + versaoSistema + " - Estúdio Exemplo");
        setSize(getToolkit().getScreenSize()); // tamanho já no início, para a janela de login ficar centralizada antes de maximizar
        setExtendedState(JFrame.MAXIMIZED_BOTH);
        // With DO_NOTHING_ON_CLOSE the close button only triggers confirmarSaida below, so
        // answering No keeps the window open.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) { confirmarSaida(); }
        });

        configurarIconeJanela();
        painelStatus = criarBarraStatusWindows();

        menuBarPrincipal = configurarMenus(); 
        setJMenuBar(menuBarPrincipal);
        
        criarBarraFerramentas(); 
        
        desktopPane = new ImageDesktopPane();
        // Replaces the default manager so that dragging clamps frames inside the visible desktop
        // area.
        desktopPane.setDesktopManager(new BoundedDesktopManager());
        // Adding or removing any internal frame, the login frame included, refreshes the window
        // counter in the status bar.
        desktopPane.addContainerListener(new ContainerAdapter() {
            @Override public void componentAdded(ContainerEvent e) { atualizarContadorJanelas(); }
            @Override public void componentRemoved(ContainerEvent e) { atualizarContadorJanelas(); }
        });

        JPanel painelPrincipal = new JPanel(new BorderLayout());
        painelPrincipal.add(barraFerramentas, BorderLayout.NORTH);
        painelPrincipal.add(desktopPane, BorderLayout.CENTER);
        painelPrincipal.add(painelStatus, BorderLayout.SOUTH);
        setContentPane(painelPrincipal);
        
        // Disables every menu and toolbar button until finalizarLogin enables them again.
        setSistemaAtivo(false);
        setVisible(true);
        
        // Deferred so the login frame is centred after the maximized frame has been laid out and
        // the desktop has its real size.
        SwingUtilities.invokeLater(this::exibirLogin);
    }

    /**
     * Performs a GET with 5 s connect and read timeouts and returns true only for HTTP 200 with a
     * body readable as UTF-8 properties. Any other status, timeout or parse error shows a dialog
     * and returns false.
     */
    private boolean carregarParametrosDaWeb() {
        parametrosSistema = new Properties();
        try {
            URL url = new URL(URL_PARAMETROS);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            if (conn.getResponseCode() != 200) {
                JOptionPane.showMessageDialog(this, "Erro ao buscar parâmetros no servidor. Código HTTP: " + conn.getResponseCode(), "Erro de Conexão", JOptionPane.ERROR_MESSAGE);
                return false;
            }

            try (InputStreamReader reader = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
                parametrosSistema.load(reader);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, "Falha na conexão com o servidor de parâmetros:\n" + e.getMessage(), "Erro Crítico", JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    /**
     * Shows the number of internal frames on the desktop, across all layers. The null guard covers
     * events that arrive before the status bar exists.
     */
    private void atualizarContadorJanelas() {
        if (lblContadorJanelas == null) return;
        JInternalFrame[] frames = desktopPane.getAllFrames();
        lblContadorJanelas.setText(" Janelas: " + frames.length + " ");
    }

    /**
     * Every button opens a module through abrirFrameInterno. The buttons are not focusable, so
     * clicking them does not take focus from the active internal frame. Separators give a 5 px
     * lead-in and 15 px gaps.
     */
    private void criarBarraFerramentas() {
        barraFerramentas = new JToolBar();
        barraFerramentas.setFloatable(false);
        barraFerramentas.setRollover(true);
        barraFerramentas.setBorder(BorderFactory.createEtchedBorder());
        int tamanhoIcone = 24;

        JButton btnBuscaRFB = new JButton(getIconeRedimensionado("/icones/interface/RFB.png", tamanhoIcone, tamanhoIcone));
        btnBuscaRFB.setToolTipText("Consulta de Dados na Receita Federal"); btnBuscaRFB.setFocusable(false);
        btnBuscaRFB.addActionListener(e -> abrirFrameInterno("ConsultaRFB"));

        JButton btnBuscaECAD = new JButton(getIconeRedimensionado("/icones/sistema/LogoEcad.png", tamanhoIcone, tamanhoIcone));
        btnBuscaECAD.setToolTipText("Consulta ECAD"); btnBuscaECAD.setFocusable(false);
        btnBuscaECAD.addActionListener(e -> abrirFrameInterno("ConsultaECAD"));

        JButton btnSincronismo = new JButton(getIconeRedimensionado("/icones/msxp/Offline Web Pages.png", tamanhoIcone, tamanhoIcone));
        btnSincronismo.setToolTipText("Sincronismo do Sistema"); btnSincronismo.setFocusable(false);
        btnSincronismo.addActionListener(e -> abrirFrameInterno("SincronismoSistema"));

        JButton btnBackup = new JButton(getIconeRedimensionado("/icones/interface/Backup.png", tamanhoIcone, tamanhoIcone));
        btnBackup.setToolTipText("Backup e Restauracao"); btnBackup.setFocusable(false);
        btnBackup.addActionListener(e -> abrirFrameInterno("CopiaSeguranca"));

        JButton btnEmissaoDocumento = new JButton(getIconeRedimensionado("/icones/msxp/Printer.png", tamanhoIcone, tamanhoIcone));
        btnEmissaoDocumento.setToolTipText("Emissao de Documento"); btnEmissaoDocumento.setFocusable(false);
        btnEmissaoDocumento.addActionListener(e -> abrirFrameInterno("SelecionarEmissaoDocumento"));

        barraFerramentas.addSeparator(new Dimension(5, 0));
        barraFerramentas.add(btnBuscaRFB);
        barraFerramentas.addSeparator(new Dimension(15, 24));
        barraFerramentas.add(btnBuscaECAD);
        barraFerramentas.addSeparator(new Dimension(15, 24));
        barraFerramentas.add(btnSincronismo);
        barraFerramentas.addSeparator(new Dimension(15, 24));
        barraFerramentas.add(btnBackup);
        barraFerramentas.addSeparator(new Dimension(15, 24));
        barraFerramentas.add(btnEmissaoDocumento);
    }

    /**
     * Loads a classpath image and scales it to the given size. A missing or unreadable resource
     * yields a fully transparent image of the same size, so the button keeps its 24×24 footprint
     * instead of collapsing.
     */
    private ImageIcon getIconeRedimensionado(String caminho, int largura, int altura) {
        try {
            java.net.URL url = getClass().getResource(caminho);
            if (url != null) {
                ImageIcon iconeOriginal = new ImageIcon(url);
                Image imagemRedimensionada = iconeOriginal.getImage().getScaledInstance(largura, altura, java.awt.Image.SCALE_SMOOTH);
                return new ImageIcon(imagemRedimensionada);
            }
        } catch (Exception e) {
            System.err.println("Erro ao carregar icone: " + caminho);
        }
        return new ImageIcon(new java.awt.image.BufferedImage(largura, altura, java.awt.image.BufferedImage.TYPE_INT_ARGB));
    }

    /**
     * Shows a modal, undecorated "please wait" dialog while a SwingWorker resolves className and
     * builds the frame, then adds it to the desktop, centres it and selects it. Any failure ends
     * in one message dialog showing the cause.
     */
    private void carregarFramePorId(String className, Object param) {
        final JDialog loader = new JDialog(this, null, true);
        loader.setUndecorated(true);
        JPanel p = new JPanel(new BorderLayout(0, 10));
        p.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(100, 100, 100), 1), BorderFactory.createEmptyBorder(20, 40, 20, 40)));
        p.setBackground(Color.WHITE);
        JLabel lblMsg = new JLabel("Abrindo módulo, aguarde...", SwingConstants.CENTER);
        lblMsg.setFont(new Font("Segoe UI", Font.PLAIN, 14));
        lblMsg.setForeground(Color.DARK_GRAY);
        JProgressBar barra = new JProgressBar();
        barra.setIndeterminate(true);
        barra.setPreferredSize(new Dimension(220, 18));
        p.add(lblMsg, BorderLayout.CENTER); 
        p.add(barra, BorderLayout.SOUTH);
        loader.setContentPane(p); 
        loader.pack(); 
        loader.setLocationRelativeTo(this);

        // getDeclaredConstructor throws NoSuchMethodException before instanciarNoEdt is reached,
        // so each catch simply moves on to the next candidate signature. Exceptions thrown by a
        // constructor that does exist are not caught here and fail the whole load.
        SwingWorker<JInternalFrame, Void> worker = new SwingWorker<JInternalFrame, Void>() {
            // Tries the known constructor signatures in order until one of them exists
            @Override
            protected JInternalFrame doInBackground() throws Exception {
                // An unknown class name throws ClassNotFoundException here; done() then reports it
                // through get().
                Class<?> clazz = Class.forName(PACOTE_VIEW + className);
                // abrirFrameInterno always passes 0. Traced for id 0, the candidates are (int,
                // String, Runnable) with a null Runnable, then (int, String), then (String) with
                // the user name, then (int), and finally the generic tail below: (String) again,
                // then the no-argument constructor.
                if (param instanceof Integer) {
                    int id = (Integer) param;
                    try {
                        return instanciarNoEdt(clazz.getDeclaredConstructor(int.class, String.class, Runnable.class), id, nomeUsuarioLogado, null);
                    } catch (NoSuchMethodException e1) {
                        try {
                            return instanciarNoEdt(clazz.getDeclaredConstructor(int.class, String.class), id, nomeUsuarioLogado);
                        } catch (NoSuchMethodException e2) {
                            // The (String) constructor receives the user name only when id is 0;
                            // for a non-zero id it is skipped here and tried again at the end.
                            if (id == 0) try { return instanciarNoEdt(clazz.getDeclaredConstructor(String.class), nomeUsuarioLogado); } catch(NoSuchMethodException e3){}
                            try { return instanciarNoEdt(clazz.getDeclaredConstructor(int.class), id); } catch(NoSuchMethodException e4){}
                        }
                    }
                } else if (param instanceof String) {
                    String strParam = (String) param;
                    try {
                        return instanciarNoEdt(clazz.getDeclaredConstructor(String.class, String.class), strParam, nomeUsuarioLogado);
                    } catch (NoSuchMethodException e1) {
                        try { return instanciarNoEdt(clazz.getDeclaredConstructor(String.class), strParam); } catch(NoSuchMethodException e2){}
                    }
                }
                // Last resort shared by every parameter type. If there is no no-argument
                // constructor either, the NoSuchMethodException propagates and done() shows it.
                try { return instanciarNoEdt(clazz.getDeclaredConstructor(String.class), nomeUsuarioLogado); } catch(NoSuchMethodException e6){
                    return instanciarNoEdt(clazz.getDeclaredConstructor());
                }
            }
            @Override
            protected void done() {
                // The dialog is disposed first so its modal loop ends whether the load succeeded
                // or failed.
                loader.dispose();
                try {
                    JInternalFrame f = get();
                    // The default layer keeps module frames below the login frame, which sits in
                    // MODAL_LAYER.
                    desktopPane.add(f, JDesktopPane.DEFAULT_LAYER);
                    centralizarJanela(f);
                    // setSelected can throw PropertyVetoException; that also lands in the catch
                    // below and is reported as a load error.
                    f.setVisible(true); f.toFront(); f.setSelected(true);
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(TelaPrincipal.this, "Erro ao abrir módulo " + className + ":\n" + e.getCause());
                }
            }
        };
        // execute must come before setVisible, because the modal setVisible blocks this handler.
        // done() runs on the event thread, so it can only run inside the dialog's own event loop,
        // after the dialog is showing. This means dispose never comes before show.
        worker.execute(); 
        loader.setVisible(true);
    }

    /**
     * Runs the constructor on the event thread while the calling thread blocks on the result, so
     * Swing components are created on the thread that owns them. It must not be called from the
     * event thread itself: get() would then wait for a task queued behind the current one.
     */
    private static JInternalFrame instanciarNoEdt(Constructor<?> construtor, Object... args) throws Exception {
        // FutureTask wraps the reflective call so that its result or its exception can be handed
        // back to the waiting worker thread.
        FutureTask<Object> tarefa = new FutureTask<>(() -> construtor.newInstance(args));
        SwingUtilities.invokeLater(tarefa);
        try {
            return (JInternalFrame) tarefa.get();
        } catch (ExecutionException e) {
            // newInstance wraps constructor exceptions in InvocationTargetException, and the
            // FutureTask wraps that in ExecutionException. Unwrapping both lets the constructor's
            // own exception reach done() as the cause. Errors that are not Exceptions are rethrown
            // still wrapped.
            Throwable causa = e.getCause() instanceof InvocationTargetException ? e.getCause().getCause() : e.getCause();
            if (causa instanceof Exception) throw (Exception) causa;
            throw e;
        }
    }

    /**
     * Eight cells on a single GridBag row. Only the first cell has weightx 1, so it takes all
     * spare width and the status cells keep their preferred sizes on the right.
     */
    private JPanel criarBarraStatusWindows() {
        JPanel statusBar = new JPanel(new GridBagLayout());
        statusBar.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.GRAY));
        // getWidth already returns the screen width here, because the constructor calls setSize
        // before building the status bar. Only the 30 px height really matters to
        // BorderLayout.SOUTH.
        statusBar.setPreferredSize(new Dimension(getWidth(), 30));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.BOTH; gbc.weighty = 1.0; gbc.insets = new Insets(2, 2, 2, 2);
        
        gbc.gridx = 0; gbc.weightx = 1.0;
        statusBar.add(criarSegmentoPainel(new JLabel(" Sistema de Gerenciamento Musical - Estúdio Exemplo")), gbc);
        
        gbc.gridx = 1; gbc.weightx = 0.0; 
        lblStatusBanco = new JLabel(" SQL: Verificando... ");
        lblStatusBanco.setIcon(getIcone16("/icones/interface/SQL.png"));
        statusBar.add(criarSegmentoPainel(lblStatusBanco), gbc);
        
        gbc.gridx = 2; 
        lblStatusFtp = new JLabel(" FTP: Verificando...");
        lblStatusFtp.setIcon(getIcone16("/icones/interface/FTP.png"));
        statusBar.add(criarSegmentoPainel(lblStatusFtp), gbc);
        
        gbc.gridx = 3; 
        lblExercicio = new JLabel(" Exercício: --- ");
        lblExercicio.setIcon(getIcone16("/icones/interface/Exercicio.png"));
        statusBar.add(criarSegmentoPainel(lblExercicio), gbc);
        
        gbc.gridx = 4; 
        lblContadorJanelas = new JLabel(" Janelas: 0 ");
        lblContadorJanelas.setIcon(getIcone16("/icones/interface/Janelas.png"));
        statusBar.add(criarSegmentoPainel(lblContadorJanelas), gbc);
        
        gbc.gridx = 5; 
        lblUsuarioNome = new JLabel(" Usuário: --- ");
        lblUsuarioNome.setIcon(getIcone16("/icones/interface/Usuario.png"));
        statusBar.add(criarSegmentoPainel(lblUsuarioNome), gbc);
        
        gbc.gridx = 6;
        lblUsuarioTipo = new JLabel(" Acesso: --- ");
        lblUsuarioTipo.setIcon(getIcone16("/icones/interface/Acesso.png"));
        statusBar.add(criarSegmentoPainel(lblUsuarioTipo), gbc);
        
        gbc.gridx = 7;
        lblDataHora = new JLabel(); 
        lblDataHora.setIcon(getIcone16("/icones/interface/Calendario.png"));
        JPanel pData = criarSegmentoPainel(lblDataHora); 
        pData.setPreferredSize(new Dimension(160, 28));
        statusBar.add(pData, gbc);
        
        // The Swing Timer fires on the event thread once per second, so updating the label is
        // allowed. The first tick comes after one second, so the clock label is empty until then.
        new Timer(1000, e -> lblDataHora.setText(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()))).start();
        return statusBar;
    }

    /**
     * Wraps a label in a lowered bevel panel, left-aligned with 5 px gaps, and sets the label font
     * to 12 pt Segoe UI.
     */
    private JPanel criarSegmentoPainel(JLabel label) {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 2));
        p.setBorder(new BevelBorder(BevelBorder.LOWERED)); label.setFont(new Font("Segoe UI", 0, 12)); p.add(label); return p;
    }

    /**
     * Runs off the event thread because the connection checks can block for several seconds; every
     * label update is posted back with invokeLater.
     */
    private void iniciarVerificacaoStatus() {
        new Thread(() -> {
            // When the exercicio key is absent, the current year is shown, for example 2024 gives
            // " Exercício: 2024 ".
            String ano = parametrosSistema.getProperty("exercicio", String.valueOf(LocalDate.now().getYear()));
            SwingUtilities.invokeLater(() -> lblExercicio.setText(" Exercício: " + ano + " "));
            verificarConexoesEmSegundoPlano();
        }).start();
    }

    /**
     * Each check has its own try, so a database failure does not stop the FTP check. Each
     * connection is opened only to prove it works and is closed at once.
     */
    private void verificarConexoesEmSegundoPlano() {
        final Color verdeOnline = new Color(0, 100, 0);
        try {
            // Missing host, port or name keys become the text "null" inside the URL, so the
            // connect fails and the label shows Offline.
            String dbUrl = "jdbc:mysql://" + parametrosSistema.getProperty("db.host") + ":" + parametrosSistema.getProperty("db.port") + "/" + parametrosSistema.getProperty("db.name");
            String dbPass = decrypt(parametrosSistema.getProperty("db.pass", ""));
            // The login timeout is a global DriverManager setting and applies to later
            // getConnection calls too, including those made through getConexao.
            DriverManager.setLoginTimeout(5);
            // A connection that opens successfully is closed by try-with-resources as soon as the
            // Online label has been queued.
            try (Connection conn = DriverManager.getConnection(dbUrl, parametrosSistema.getProperty("db.user"), dbPass)) {
                SwingUtilities.invokeLater(() -> { lblStatusBanco.setText(" SQL: Online "); lblStatusBanco.setForeground(verdeOnline); });
            }
        } catch (Exception e) { SwingUtilities.invokeLater(() -> { lblStatusBanco.setText(" SQL: Offline "); lblStatusBanco.setForeground(Color.RED); }); }

        try {
            String host = parametrosSistema.getProperty("ftp.host", ""), user = parametrosSistema.getProperty("ftp.user", ""), pass = decrypt(parametrosSistema.getProperty("ftp.pass", ""));
            // URLEncoder uses form encoding, which turns a space into "+". The replace turns that
            // into "%20", which is what URL user info expects, so "a b" becomes "a+b" and then
            // "a%20b". Other reserved characters such as ":" and "@" are percent-encoded, so they
            // cannot split the user info.
            URL url = new URL("ftp://" + URLEncoder.encode(user, "UTF-8").replace("+", "%20") + ":" + URLEncoder.encode(pass, "UTF-8").replace("+", "%20") + "@" + host);
            // Only opening and closing the input stream makes the FTP handler log in and read the
            // target. The connect timeout is 3 s, and no read timeout is set.
            URLConnection conn = url.openConnection(); conn.setConnectTimeout(3000); conn.connect(); conn.getInputStream().close();
            SwingUtilities.invokeLater(() -> { lblStatusFtp.setText(" FTP: Online "); lblStatusFtp.setForeground(verdeOnline); });
        } catch (Exception e) { SwingUtilities.invokeLater(() -> { lblStatusFtp.setText(" FTP: Offline "); lblStatusFtp.setForeground(Color.RED); }); }
    }

    /**
     * Opens a new MySQL connection from the loaded parameters, decrypting db.pass (Base64, then
     * AES) with the same key as decrypt. Unlike decrypt, a db.pass that cannot be decrypted makes
     * this throw instead of being used as it is. The caller owns and must close the returned
     * connection.
     */
    Connection getConexao() throws Exception {
        if (parametrosSistema == null) throw new Exception("Parâmetros do sistema não foram carregados do servidor.");
        // The Cipher is built on each call, so concurrent callers do not share any cipher state.
        SecretKeySpec key = new SecretKeySpec(SECRET_KEY.getBytes(), "AES"); Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding"); c.init(Cipher.DECRYPT_MODE, key);
        String passBase64 = parametrosSistema.getProperty("db.pass", ""); String pass = new String(c.doFinal(Base64.getDecoder().decode(passBase64)));
        String url = "jdbc:mysql://" + parametrosSistema.getProperty("db.host") + ":" + parametrosSistema.getProperty("db.port") + "/" + parametrosSistema.getProperty("db.name");
        return DriverManager.getConnection(url, parametrosSistema.getProperty("db.user"), pass);
    }

    /**
     * Integer centring: a 1000×700 desktop and a 400×300 frame give (300, 200). A frame larger
     * than the desktop gets negative coordinates.
     */
    private void centralizarJanela(JInternalFrame f) { Dimension d = desktopPane.getSize(), fs = f.getSize(); f.setLocation((d.width - fs.width) / 2, (d.height - fs.height) / 2); }

    /**
     * Sets the taskbar and title bar icon only when the resource exists; otherwise the platform
     * default icon stays.
     */
    private void configurarIconeJanela() {
        java.net.URL url = getClass().getResource("/icones/sistema/LogoSoftware.png");
        if (url != null) setIconImage(new ImageIcon(url).getImage());
    }

    /**
     * Returns null instead of a placeholder, so a missing icon just leaves the status label
     * without an image.
     */
    private ImageIcon getIcone16(String caminho) {
        try {
            java.net.URL url = getClass().getResource(caminho);
            if (url == null) return null;
            return new ImageIcon(new ImageIcon(url).getImage().getScaledInstance(16, 16, java.awt.Image.SCALE_SMOOTH));
        } catch (Exception e) { return null; }
    }

    // Returns the input unchanged when it cannot be decrypted
    private String decrypt(String str) { try { SecretKeySpec secretKey = new SecretKeySpec(SECRET_KEY.getBytes(), "AES"); Cipher cipher = Cipher.getInstance("AES"); cipher.init(Cipher.DECRYPT_MODE, secretKey); return new String(cipher.doFinal(java.util.Base64.getDecoder().decode(str))); } catch (Exception e) { return str; } }

    /**
     * Enables or disables only the top-level menus and every toolbar child, separators included.
     * Items in submenus stay enabled but cannot be reached while their parent menu is off.
     */
    private void setSistemaAtivo(boolean ativo) {
        if (menuBarPrincipal != null) {
            for (int i = 0; i < menuBarPrincipal.getMenuCount(); i++) {
                JMenu m = menuBarPrincipal.getMenu(i);
                if (m != null) m.setEnabled(ativo);
            }
        }
        if (barraFerramentas != null) {
            // getComponents returns the separators as well as the buttons, so all of them switch
            // state together.
            for (Component c : barraFerramentas.getComponents()) c.setEnabled(ativo);
        }
        // The label texts are reset only when locking, so finalizarLogin must set the user labels
        // itself.
        if (!ativo && lblUsuarioNome != null) { 
            lblUsuarioNome.setText(" Usuário: Aguardando... "); 
            lblUsuarioTipo.setText(" Acesso: --- "); 
        }
    }

    /**
     * Shows the login frame in the modal layer above module frames. Any failure while building it
     * is fatal and ends the process, since no other path leads to finalizarLogin.
     */
    private void exibirLogin() {
        try {
            LoginSistema loginFrame = new LoginSistema(this);
            // MODAL_LAYER keeps the login frame above any frame in the default layer.
            desktopPane.add(loginFrame, JLayeredPane.MODAL_LAYER);
            centralizarJanela(loginFrame); 
            loginFrame.setVisible(true); 
            loginFrame.setSelected(true);
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, "Erro interno ao carregar a tela de login:\n" + e.getMessage(), "Erro", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }
    }

    /**
     * Records the user, updates the status labels, unlocks menus and toolbar, and starts the
     * connection checks. Each call starts a new checking thread.
     */
    public void finalizarLogin(String nome, String tipo) {
        this.nomeUsuarioLogado = nome; 
        this.tipoAcessoLogado = tipo;
        if (lblUsuarioNome != null) {
            lblUsuarioNome.setText(" Usuário: " + nomeUsuarioLogado + " ");
        }
        if (lblUsuarioTipo != null) {
            lblUsuarioTipo.setText(" Acesso: " + tipoAcessoLogado + " ");
        }
        // Menus must be unlocked before modules can be opened, because module constructors receive
        // nomeUsuarioLogado.
        setSistemaAtivo(true); 
        iniciarVerificacaoStatus(); 
        revalidate(); 
        repaint();
    }

    /**
     * Always passes 0, so carregarFramePorId takes its Integer branch with id 0.
     */
    public void abrirFrameInterno(String nomeClasse) {
        carregarFramePorId(nomeClasse, 0);
    }

    /**
     * Each leaf item is tied to a class name through adicionarSubmenu. The Tabelas menu holds two
     * nested submenus, and Sistema ends with a separator and an exit item that goes through the
     * same confirmation as the close button.
     */
    private JMenuBar configurarMenus() {
        JMenuBar menu = new JMenuBar();
        
        JMenu mTitulares = new JMenu("Titulares");
        adicionarSubmenu(mTitulares, "Novo Titular", "NovoTitular");
        adicionarSubmenu(mTitulares, "Consultar Titulares", "ConsultaTitulares");
        adicionarSubmenu(mTitulares, "Consulta ECAD-Net", "EcadNetConsultaTitular");
        menu.add(mTitulares);

        JMenu mColetivos = new JMenu("Coletivos");
        adicionarSubmenu(mColetivos, "Novo Coletivo", "NovoColetivo");
        adicionarSubmenu(mColetivos, "Consulta de Coletivos", "ConsultaColetivos");
        menu.add(mColetivos);

        JMenu mObraMusical = new JMenu("Obra Musical");
        adicionarSubmenu(mObraMusical, "Cadastro de Obra", "NovaObraMusical");
        adicionarSubmenu(mObraMusical, "Consulta de Obra Musical", "ConsultaObras");
        menu.add(mObraMusical);

        JMenu mPoutPourri = new JMenu("Pout-Pourris");
        adicionarSubmenu(mPoutPourri, "Cadastro de Pout-Pourri", "NovoPoutPourri");
        adicionarSubmenu(mPoutPourri, "Consulta de Pout-Pourris", "ConsultaPoutPourris");
        menu.add(mPoutPourri);

        JMenu mFonograma = new JMenu("Fonogramas");
        adicionarSubmenu(mFonograma, "Novo Fonograma", "NovoFonograma");
        adicionarSubmenu(mFonograma, "Consulta de Fonogramas", "ConsultaFonogramas");
        menu.add(mFonograma);

        JMenu mDistribuicao = new JMenu("Distribuição");
        adicionarSubmenu(mDistribuicao, "Nova Distribuição", "NovaDistribuicao");
        adicionarSubmenu(mDistribuicao, "Consulta de Distribuições", "ConsultaDistribuicoes");
        menu.add(mDistribuicao);

        JMenu mContratos = new JMenu("Contratos");
        adicionarSubmenu(mContratos, "Novo Contrato", "NovoContrato");
        adicionarSubmenu(mContratos, "Consulta de Contratos", "ConsultaContratos");
        menu.add(mContratos);

        // Only this menu's top level is switched by setSistemaAtivo; its two nested submenus keep
        // their own enabled state.
        JMenu mTabelas = new JMenu("Tabelas");
        
        JMenu subEcad = new JMenu("ECAD");
        adicionarSubmenu(subEcad, "Sociedades", "TabelasSociedadesECAD");
        adicionarSubmenu(subEcad, "Tipos de Coletivo", "TabelasTipoColetivoECAD");
        adicionarSubmenu(subEcad, "Gêneros", "TabelasGenerosECAD");
        adicionarSubmenu(subEcad, "Categorias", "TabelasCategoriaAutoralConexaECAD");
        
        JMenu subDist = new JMenu("Distribuição");
        adicionarSubmenu(subDist, "Selos", "TabelasSelosDistribuicao");
        adicionarSubmenu(subDist, "Gêneros", "TabelasGenerosDistribuicao");
        adicionarSubmenu(subDist, "Idiomas", "TabelasIdiomasDistribuicao");
        
        mTabelas.add(subEcad);
        mTabelas.add(subDist);
        
        menu.add(mTabelas);

        JMenu mSistema = new JMenu("Sistema");
        adicionarSubmenu(mSistema, "Busca Geral", "BuscaGeral");
        adicionarSubmenu(mSistema, "Backup e Restauração", "CopiaSeguranca");
        adicionarSubmenu(mSistema, "Sincronismo do Sistema", "SincronismoSistema");
        adicionarSubmenu(mSistema, "Sobre o Sistema", "SobreSistema");
        // The separator sets the exit item apart from the module entries.
        mSistema.addSeparator(); 
        JMenuItem itemSair = new JMenuItem("Sair do Sistema"); 
        itemSair.addActionListener(e -> confirmarSaida()); 
        mSistema.add(itemSair); 
        menu.add(mSistema);

        return menu;
    }

    /**
     * The lambda captures nomeClasse, so each item opens its own module through abrirFrameInterno.
     */
    private void adicionarSubmenu(JMenu menu, String tituloMenu, String nomeClasse) {
        JMenuItem item = new JMenuItem(tituloMenu);
        item.addActionListener(e -> abrirFrameInterno(nomeClasse));
        menu.add(item);
    }

    /**
     * Asks for confirmation and then opens the URL in the platform default browser through
     * Desktop.browse. A malformed URL or an unsupported desktop action is reported in an error
     * dialog.
     */
    private void adicionarSubmenuWeb(JMenu menu, String tituloMenu, String url) {
        JMenuItem item = new JMenuItem(tituloMenu);
        item.addActionListener(e -> {
            int resposta = JOptionPane.showConfirmDialog(this, "Deseja abrir o Sistema Web Selecionado?", "Abrir Plataforma Externa", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            // new URI throws URISyntaxException for a malformed address, and that message is shown
            // in the same error dialog.
            if (resposta == JOptionPane.YES_OPTION) { try { java.awt.Desktop.getDesktop().browse(new URI(url)); } catch (Exception ex) { JOptionPane.showMessageDialog(this, "Não foi possível abrir o link: " + ex.getMessage(), "Erro", JOptionPane.ERROR_MESSAGE); } }
        });
        menu.add(item);
    }

    /**
     * Exits with status 0 only on an explicit Yes; No or closing the dialog keeps the program
     * running.
     */
    private void confirmarSaida() {
        if (JOptionPane.showConfirmDialog(this, "Deseja realmente encerrar o sistema?", "Sair", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) System.exit(0);
    }

    /**
     * Desktop pane that draws a classpath background image under the internal frames. Without the
     * resource it paints like a plain JDesktopPane.
     */
    private class ImageDesktopPane extends JDesktopPane {
        private Image bgImage;
        public ImageDesktopPane() {
            try { 
                java.net.URL url = getClass().getResource("/icones/sistema/Background.png"); 
                if (url != null) bgImage = new ImageIcon(url).getImage(); 
            } catch (Exception e) { e.printStackTrace(); }
        }
        // Scales the background to cover the whole pane, keeping the aspect ratio and centering it
        @Override protected void paintComponent(Graphics g) {
            // The superclass paint runs first, so the image is drawn on top of the cleared
            // background and below the child frames.
            super.paintComponent(g);
            if (bgImage != null) {
                // getWidth(null) and getHeight(null) return -1 while the image size is still
                // unknown, and the next check skips the drawing in that case.
                int imgW = bgImage.getWidth(null), imgH = bgImage.getHeight(null), panelW = getWidth(), panelH = getHeight();
                if (imgW <= 0 || imgH <= 0) return;
                // Using the larger ratio makes the image cover the whole pane. A 1600×1200 image
                // on a 1920×1080 pane gives max(1.2, 0.9) = 1.2, so it is drawn at 1920×1440.
                double scale = Math.max((double) panelW / imgW, (double) panelH / imgH);
                int finalW = (int) (imgW * scale), finalH = (int) (imgH * scale);
                // Centring places any overflow equally on both sides. In the example above y =
                // (1080 − 1440) / 2 = −180, so 180 px are cropped at the top and at the bottom.
                int x = (panelW - finalW) / 2, y = (panelH - finalH) / 2;
                g.drawImage(bgImage, x, y, finalW, finalH, this);
            }
        }
    }

    // Keeps dragged internal frames inside the desktop area
    class BoundedDesktopManager extends DefaultDesktopManager {
        /**
         * Clamps the proposed top-left corner before the default drag logic moves the frame. In a
         * 1000 px wide desktop, a 300 px frame dragged to x = 800 is held at x = 700.
         */
        @Override public void dragFrame(JComponent f, int x, int y) {
            Dimension d = f.getParent().getSize();
            // The left and top limits are applied first.
            if (x < 0) x = 0; if (y < 0) y = 0;
            // The right and bottom limits run last, so for a frame wider or taller than the
            // desktop they win and the frame is pushed past the left or top edge.
            if (x + f.getWidth() > d.width) x = d.width - f.getWidth();
            if (y + f.getHeight() > d.height) y = d.height - f.getHeight();
            super.dragFrame(f, x, y);
        }
    }

    /**
     * Gson data holder. Annotated fields read the snake_case JSON names shown; cnpj, uf and
     * municipio match JSON keys of the same name.
     */
    private static class EmpresaDTO {
        @SerializedName("razao_social")         String razaoSocial;
        @SerializedName("nome_fantasia")        String nomeFantasia;
        String cnpj;
        String uf;
        String municipio;
        @SerializedName("descricao_situacao_cadastral") String situacao;
    }

    /**
     * Builds the window on the event thread. The constructor then shows the frame and queues the
     * login.
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(TelaPrincipal::new);
    }
}
