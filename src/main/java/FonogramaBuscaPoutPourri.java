/*
 * Shows a searchable, read-only table of pout-pourri records and hands the chosen row to a
 * callback supplied by the caller. At construction the frame disables its search controls and
 * starts a background worker. The worker fetches connection properties over HTTP, decrypts the
 * password and fills the shared dbUrl, dbUser and dbPass fields. Only after that does the frame
 * enable searching and run a first, empty search. Each search runs its query on another
 * SwingWorker and fills the table model back on the event thread. A double-click or the select
 * button passes id, code and title to the callback and closes the frame.
 */
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

public class FonogramaBuscaPoutPourri extends JInternalFrame {

    // --- Configurações ---
    private static final String CONFIG_URL = "http://servidor.example/sistema/includes/parametros.php";
    /**
     * Its bytes are used directly as the AES key in decrypt, so their encoded length must be 16,
     * 24 or 32 bytes.
     */
    private static final String SECRET_KEY = "CHANGE_ME_16BYTE";
    /**
     * Both placeholders receive the same wildcard pattern, so a term matching either the title or
     * the code selects a row; results are ordered by title and capped at 100 rows.
     */
    private static final String SQL_SELECT_POUTPOURRI = "SELECT id, codigo_poutpourri, titulo FROM tblpoutpourri WHERE titulo LIKE ? OR codigo_poutpourri LIKE ? ORDER BY titulo LIMIT 100";

    // --- Atributos ---
    private String dbUrl, dbUser, dbPass;
    private JTextField txtBusca;
    private JButton btnPesquisar;
    private JTable tabela;
    private DefaultTableModel modelo;
    /**
     * Receives {id, code, title} from selecionar; when null, selecting a row only closes the
     * frame.
     */
    private final Consumer<Object[]> onSelecionado;

    public FonogramaBuscaPoutPourri(Consumer<Object[]> callback) {
        // The four true flags make the frame resizable, closable, maximizable and iconifiable.
        super("Buscar Pout-Pourri", true, true, true, true);
        this.onSelecionado = callback;
        setSize(600, 400);
        setFrameIcon(getIcone16("/icones/interface/Buscar.png"));

        inicializarComponentes();
        montarLayout();
        configurarEventos();
        // Must run after the components exist, because it disables them and writes its status text
        // into txtBusca before the worker starts.
        carregarConfiguracoesAsync();
    }

    private void inicializarComponentes() {
        txtBusca = new JTextField(20);
        btnPesquisar = new JButton("Pesquisar", getIcone16("/icones/interface/Buscar.png"));

        // Cells are never editable, so a double-click reaches the mouse listener as a selection
        // instead of starting an edit.
        modelo = new DefaultTableModel(new Object[]{"ID", "Código", "Título"}, 0) {
            @Override
            public boolean isCellEditable(int r, int c) {
                return false;
            }
        };
        tabela = new JTable(modelo);
        tabela.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tabela.getTableHeader().setReorderingAllowed(false);
        tabela.setFillsViewportHeight(true);
        tabela.setRowHeight(22);

        // Zero minimum, maximum and current width hide the ID column while it stays in the model,
        // so selecionar can still read the id at index 0.
        tabela.getColumnModel().getColumn(0).setMinWidth(0);
        tabela.getColumnModel().getColumn(0).setMaxWidth(0);
        tabela.getColumnModel().getColumn(0).setWidth(0);
        tabela.getColumnModel().getColumn(1).setPreferredWidth(100);
        tabela.getColumnModel().getColumn(2).setPreferredWidth(400);
    }

    private void montarLayout() {
        // Three rows: the search bar, the table taking all spare height, and the button bar.
        JPanel main = new JPanel(new MigLayout("fill, insets 10", "[grow]", "[][grow][]"));
        JPanel pnlTopo = new JPanel(new MigLayout("fillx, insets 0", "[grow][]"));
        // The label spans both columns and wraps, which puts the text field and button together on
        // the row below it.
        pnlTopo.add(new JLabel("Título ou Código:"), "wrap, span 2");
        pnlTopo.add(txtBusca, "growx");
        pnlTopo.add(btnPesquisar);
        main.add(pnlTopo, "growx, wrap");
        main.add(new JScrollPane(tabela), "grow, wrap");
        JPanel pnlBotoes = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton btnSelecionar = new JButton("Selecionar", getIcone16("/icones/interface/Confirmar.png"));
        JButton btnFechar = new JButton("Fechar", getIcone16("/icones/interface/Sair.png"));
        btnSelecionar.addActionListener(e -> selecionar());
        btnFechar.addActionListener(e -> dispose());
        pnlBotoes.add(btnFechar);
        pnlBotoes.add(btnSelecionar);
        main.add(pnlBotoes, "growx");
        setContentPane(main);
    }

    private void configurarEventos() {
        // Enter in the field and the button both run the same search.
        txtBusca.addActionListener(e -> pesquisar());
        btnPesquisar.addActionListener(e -> pesquisar());
        tabela.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    selecionar();
                }
            }
        });
    }

    /**
     * Only the search field and button are toggled; the table and the select and close buttons
     * stay usable during loading.
     */
    private void setUIEnabled(boolean enabled) {
        txtBusca.setEnabled(enabled);
        btnPesquisar.setEnabled(enabled);
    }

    private void pesquisar() {
        // dbUrl is null while the settings are still loading or after loading failed, since the
        // failure path resets it.
        if (dbUrl == null) {
            JOptionPane.showMessageDialog(this, "A configuração do banco de dados não foi carregada. A pesquisa não pode ser realizada.", "Erro de Configuração", JOptionPane.ERROR_MESSAGE);
            return;
        }
        setUIEnabled(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // Old rows are cleared before the query runs, so a failing query leaves the table empty.
        modelo.setRowCount(0);

        SwingWorker<List<Object[]>, Void> worker = new SwingWorker<List<Object[]>, Void>() {
            @Override
            protected List<Object[]> doInBackground() throws Exception {
                List<Object[]> resultados = new ArrayList<>();
                // Example: typing " samba " gives "%samba%". An empty field gives "%%", which
                // lists up to 100 rows. Any % or _ the user types also acts as a LIKE wildcard.
                String termo = "%" + txtBusca.getText().trim() + "%";
                // A new connection is opened for each search, and try-with-resources closes the
                // statement and connection even when the query throws.
                try (Connection conn = DriverManager.getConnection(dbUrl, dbUser, dbPass);
                     PreparedStatement ps = conn.prepareStatement(SQL_SELECT_POUTPOURRI)) {
                    ps.setString(1, termo);
                    ps.setString(2, termo);
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            resultados.add(new Object[]{rs.getInt("id"), rs.getString("codigo_poutpourri"), rs.getString("titulo")});
                        }
                    }
                }
                return resultados;
            }

            @Override
            protected void done() {
                try {
                    // get() rethrows any exception from doInBackground wrapped in an
                    // ExecutionException, which the catch below reports in a dialog.
                    List<Object[]> resultados = get();
                    for (Object[] linha : resultados) {
                        modelo.addRow(linha);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    JOptionPane.showMessageDialog(FonogramaBuscaPoutPourri.this, "Erro ao buscar dados: " + ex.getMessage(), "Erro de Banco de Dados", JOptionPane.ERROR_MESSAGE);
                } finally {
                    // Runs on success and on error alike, so the controls never stay disabled
                    // after a search.
                    setCursor(Cursor.getDefaultCursor());
                    setUIEnabled(true);
                }
            }
        };
        worker.execute();
    }

    private void selecionar() {
        // A view row index; no sorter is installed, so it matches the model row read below.
        int row = tabela.getSelectedRow();
        if (row != -1) {
            if (onSelecionado != null) {
                onSelecionado.accept(new Object[]{modelo.getValueAt(row, 0), modelo.getValueAt(row, 1), modelo.getValueAt(row, 2)});
            }
            // The frame closes whether or not a callback was given.
            dispose();
        } else {
            JOptionPane.showMessageDialog(this, "Por favor, selecione um pout-pourri na tabela.", "Nenhum item selecionado", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    private void carregarConfiguracoesAsync() {
        setUIEnabled(false);
        // The message sits in the disabled field until loading succeeds or is replaced by the
        // failure text.
        txtBusca.setText("Carregando configurações...");

        SwingWorker<Boolean, Void> worker = new SwingWorker<Boolean, Void>() {
            @Override
            protected Boolean doInBackground() throws Exception {
                Properties props = new Properties();
                try (InputStream is = new URL(CONFIG_URL).openStream()) {
                    props.load(is);
                    dbUser = props.getProperty("db.user");
                    dbPass = decrypt(props.getProperty("db.pass", ""));
                    dbUrl = (props.getProperty("db.host") == null || props.getProperty("db.port") == null || props.getProperty("db.name") == null) ? null
                            : "jdbc:mysql://" + props.getProperty("db.host") + ":" + props.getProperty("db.port") + "/" + props.getProperty("db.name");
                    // Success needs both a URL and a user; the password may be empty.
                    return dbUrl != null && dbUser != null;
                }
            }

            @Override
            protected void done() {
                try {
                    // On success the field is cleared and an empty search runs at once, so the
                    // table opens already filled.
                    if (get()) {
                        txtBusca.setText("");
                        setUIEnabled(true);
                        pesquisar();
                    } else {
                        // A false result is turned into an exception so it shares the failure path
                        // below.
                        throw new Exception("Falha ao carregar propriedades da URL.");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Resetting dbUrl makes pesquisar refuse to run with partly loaded settings;
                    // the controls stay disabled.
                    dbUrl = null;
                    txtBusca.setText("Falha na conexão.");
                    JOptionPane.showMessageDialog(FonogramaBuscaPoutPourri.this, "Não foi possível carregar as configurações de conexão.\nVerifique sua internet ou contate o suporte.", "Erro Crítico de Conexão", JOptionPane.ERROR_MESSAGE);
                }
            }
        };
        worker.execute();
    }

    private String decrypt(String encrypted) {
        // A null or empty input, including an absent db.pass property, yields an empty password.
        if (encrypted == null || encrypted.isEmpty()) {
            return "";
        }
        try {
            SecretKeySpec key = new SecretKeySpec(SECRET_KEY.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            // The text is Base64-decoded, then AES-decrypted, and the bytes become a String in the
            // platform default charset.
            return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)));
        } catch (Exception e) {
            // On any failure, such as bad Base64, bad padding or the wrong key, the input comes
            // back unchanged, so a plain-text password passes through as is.
            return encrypted;
        }
    }

    private ImageIcon getIcone16(String path) {
        try {
            URL url = getClass().getResource(path);
            // A missing resource yields a null icon instead of an exception.
            if (url == null) {
                return null;
            }
            // The image is scaled to 16x16 and wrapped in a new ImageIcon so that buttons and the
            // frame title get a uniformly small icon.
            return new ImageIcon(new ImageIcon(url).getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
