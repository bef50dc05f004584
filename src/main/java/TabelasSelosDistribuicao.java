/*
 * Shows the rows of tbldistribuicao_selos in a Swing internal frame, where the user can search
 * them by name, add one through an input dialog or delete the selected one after a confirmation.
 * The constructor first loads the database settings from a properties document fetched over HTTP,
 * then builds the widgets, lays them out and runs a first search. Each action opens its own JDBC
 * connection from dbUrl, dbUser and dbPass and closes it afterwards. Add and delete both call
 * pesquisar when they succeed, so the table is reloaded with the current search text. The hidden
 * ID column carries the key that delete uses.
 */
import java.awt.Dimension;
import java.awt.Image;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

public class TabelasSelosDistribuicao extends JInternalFrame {

    /**
     * Properties-format document read by carregarConfiguracoes, which expects the keys db.user,
     * db.pass, db.host, db.port and db.name.
     */
    private static final String URL_CONFIG = "http://config.example/sigmus/includes/parametros.php";
    /**
     * Key material for decrypting db.pass; SecretKeySpec with AES needs getBytes() to yield 16, 24
     * or 32 bytes, or decrypt falls back to returning its input.
     */
    private static final String SECRET_KEY = "CHANGE_ME_16BYTE";

    /**
     * These stay null if carregarConfiguracoes throws before assigning them, which is what the
     * guards in the three action methods test.
     */
    private String dbUrl, dbUser, dbPass;
    private JTextField txtBusca;
    private JTable tabela;
    private DefaultTableModel modelo;
    private JLabel lblTotal;
    private JButton btnAdicionar, btnExcluir;

    public TabelasSelosDistribuicao() {
        // Arguments after the title are resizable=false, closable, maximizable and iconifiable.
        super("Selos de Distribuição", false, true, true, true);
        setSize(600, 500);
        setFrameIcon(getIcone16("/icones/interface/Servidor.png"));

        // Order matters: settings must exist before pesquisar runs at the end, and montarLayout
        // adds the widgets that inicializarComponentes creates.
        carregarConfiguracoes();
        inicializarComponentes();
        montarLayout();

        // getDesktopPane is null until the frame is added to a desktop, so centering waits for
        // ancestorAdded instead of running in the constructor.
        addAncestorListener(new AncestorListener() {
            public void ancestorAdded(AncestorEvent event) { centralizar(); }
            public void ancestorRemoved(AncestorEvent event) {}
            public void ancestorMoved(AncestorEvent event) {}
        });

        // If the settings failed to load, the user gets the download error dialog first and then
        // the guard's dialog from this call.
        pesquisar();
    }

    private void inicializarComponentes() {
        txtBusca = new JTextField();
        txtBusca.setToolTipText("Busque pelo nome do Selo");
        // Pressing Enter in the field runs the same search as the Pesquisar button.
        txtBusca.addActionListener(e -> pesquisar());

        // Colunas ID e Nome
        modelo = new DefaultTableModel(new Object[]{"ID", "Selo de Distribuição"}, 0) {
            // Cells are read-only, so rows change only through the add and remove dialogs.
            public boolean isCellEditable(int row, int column) { return false; }
        };

        tabela = new JTable(modelo);
        tabela.setRowHeight(25);
        tabela.getTableHeader().setReorderingAllowed(false);

        // Oculta a coluna ID, mantida no modelo para uso na exclusão
        tabela.getColumnModel().getColumn(0).setMinWidth(0);
        tabela.getColumnModel().getColumn(0).setMaxWidth(0);
        tabela.getColumnModel().getColumn(0).setWidth(0);

        DefaultTableCellRenderer center = new DefaultTableCellRenderer();
        center.setHorizontalAlignment(SwingConstants.CENTER);
        tabela.getColumnModel().getColumn(1).setCellRenderer(center);

        lblTotal = new JLabel("Registros: 0");

        // Botão Adicionar
        btnAdicionar = new JButton("Adicionar");
        btnAdicionar.setIcon(getIcone16("/icones/interface/Adicionar.png"));
        btnAdicionar.addActionListener(e -> adicionarRegistro());

        btnExcluir = new JButton("Remover");
        btnExcluir.setIcon(getIcone16("/icones/interface/Excluir.png"));
        btnExcluir.addActionListener(e -> excluirRegistro());
    }

    private void montarLayout() {
        // Three rows: search panel, table (the only one that grows vertically) and footer.
        JPanel main = new JPanel(new MigLayout("fill, insets 10", "[grow]", "[][grow][]"));

        // Filtro
        JPanel pnlFiltro = new JPanel(new MigLayout("insets 5", "[][grow][]", "[]"));
        pnlFiltro.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Pesquisa", TitledBorder.LEFT, TitledBorder.TOP));

        pnlFiltro.add(new JLabel("Buscar:"));
        pnlFiltro.add(txtBusca, "growx");
        JButton btnPesquisar = new JButton("Pesquisar");
        btnPesquisar.setIcon(getIcone16("/icones/consulta.png"));
        btnPesquisar.addActionListener(e -> pesquisar());
        pnlFiltro.add(btnPesquisar);

        main.add(pnlFiltro, "growx, wrap");
        main.add(new JScrollPane(tabela), "grow, wrap");

        // Rodapé (Total e Botões)
        JPanel pnlRodape = new JPanel(new MigLayout("insets 0", "[grow][][]", "[]"));
        // The first footer column grows, so the count label takes the spare width and the two
        // fixed 100-pixel buttons stay at the right edge.
        pnlRodape.add(lblTotal);
        pnlRodape.add(btnAdicionar, "w 100!");
        pnlRodape.add(btnExcluir, "w 100!");
        main.add(pnlRodape, "growx");

        setContentPane(main);
    }

    private void pesquisar() {
        if (dbUrl == null || dbUser == null) {
            JOptionPane.showMessageDialog(this, "As configurações de banco de dados não foram carregadas corretamente.", "Erro", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Rows are cleared before querying; on a failed query the table stays empty while lblTotal
        // keeps its previous count, because the count update sits inside the try.
        modelo.setRowCount(0);
        String termo = txtBusca.getText().trim();

        StringBuilder sql = new StringBuilder();
        // WHERE 1=1 lets the optional AND clause be appended without checking whether a WHERE is
        // already present.
        sql.append("SELECT id, selos_distribuicao FROM tbldistribuicao_selos WHERE 1=1 ");
        if (!termo.isEmpty()) sql.append("AND selos_distribuicao LIKE ? ");
        sql.append("ORDER BY selos_distribuicao ASC");

        try (Connection conn = DriverManager.getConnection(dbUrl, dbUser, dbPass);
             PreparedStatement ps = conn.prepareStatement(sql.toString())) {

            // The placeholder exists only when the LIKE clause was appended; for the term ABC the
            // bound value is %ABC%, matching any name that contains ABC, and % or _ typed by the
            // user also act as wildcards.
            if (!termo.isEmpty()) ps.setString(1, "%" + termo + "%");

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // The ID goes in as an Integer, which the int cast in excluirRegistro relies
                    // on.
                    modelo.addRow(new Object[]{
                            rs.getInt("id"),
                            rs.getString("selos_distribuicao")
                    });
                }
            }
            lblTotal.setText("Registros: " + modelo.getRowCount());
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Erro ao buscar selos: " + ex.getMessage(), "Erro de Banco de Dados", JOptionPane.ERROR_MESSAGE);
        }
    }

    // Lógica de Inserção
    private void adicionarRegistro() {
        if (dbUrl == null || dbUser == null) {
            JOptionPane.showMessageDialog(this, "As configurações de banco de dados não foram carregadas corretamente.", "Erro", JOptionPane.ERROR_MESSAGE);
            return;
        }

        String novoSelo = JOptionPane.showInputDialog(this, "Digite o nome do novo Selo de Distribuição:", "Novo Registro", JOptionPane.PLAIN_MESSAGE);

        // A cancelled dialog returns null, and blank input is ignored as well.
        if (novoSelo == null || novoSelo.trim().isEmpty()) return;

        String sql = "INSERT INTO tbldistribuicao_selos (selos_distribuicao) VALUES (?)";

        try (Connection conn = DriverManager.getConnection(dbUrl, dbUser, dbPass);
             PreparedStatement ps = conn.prepareStatement(sql)) {

            ps.setString(1, novoSelo.trim().toUpperCase()); // Salva sempre em maiúsculo
            ps.executeUpdate();

            JOptionPane.showMessageDialog(this, "Selo adicionado com sucesso!");
            // The new row appears only if it matches whatever search text is still in the field.
            pesquisar(); // Atualiza a tabela na hora!

        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Erro ao adicionar: " + ex.getMessage(), "Erro", JOptionPane.ERROR_MESSAGE);
        }
    }

    // Lógica de Exclusão
    private void excluirRegistro() {
        if (dbUrl == null || dbUser == null) {
            JOptionPane.showMessageDialog(this, "As configurações de banco de dados não foram carregadas corretamente.", "Erro", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // The row index is used directly, which works because no row sorter is installed on this
        // table.
        int row = tabela.getSelectedRow();
        if (row == -1) {
            JOptionPane.showMessageDialog(this, "Selecione um selo para remover.");
            return;
        }

        String nomeSelo = (String) tabela.getValueAt(row, 1); // Coluna 1 é o Nome
        // The hidden ID column is still in the column model, so index 0 reaches it, and the cast
        // unboxes the Integer stored by pesquisar.
        int idSelo = (int) tabela.getValueAt(row, 0);         // Coluna 0 é o ID (oculta)

        int confirm = JOptionPane.showConfirmDialog(this, "Tem certeza que deseja remover o selo: " + nomeSelo + "?", "Confirmar Exclusão", JOptionPane.YES_NO_OPTION);

        // Any answer other than Yes, including closing the dialog, leaves the row untouched.
        if (confirm == JOptionPane.YES_OPTION) {
            String sql = "DELETE FROM tbldistribuicao_selos WHERE id = ?"; // Deleta direto pelo ID!

            try (Connection conn = DriverManager.getConnection(dbUrl, dbUser, dbPass);
                 PreparedStatement ps = conn.prepareStatement(sql)) {

                ps.setInt(1, idSelo);
                ps.executeUpdate();

                JOptionPane.showMessageDialog(this, "Registro removido com sucesso!");
                pesquisar(); // Atualiza a tabela na hora!
            } catch (Exception ex) {
                // Any failure is reported here, including a rejected delete when other data still
                // references the row.
                JOptionPane.showMessageDialog(this, "Erro ao excluir (Pode estar em uso): " + ex.getMessage(), "Erro", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    // --- Métodos Utilitários ---
    private void centralizarFrame(JInternalFrame frame) {
        // Reached only through centralizar, which has already checked for a desktop; for a
        // 1000x800 desktop and a 600x500 frame this places it at (200,150), and the coordinates go
        // negative if the desktop is smaller.
        Dimension d = getDesktopPane().getSize();
        Dimension f = frame.getSize();
        frame.setLocation((d.width - f.width) / 2, (d.height - f.height) / 2);
    }
    public void centralizar() { if (getDesktopPane() != null) centralizarFrame(this); }

    private void carregarConfiguracoes() {
        Properties props = new Properties();
        // Any network or parse failure lands in the catch, shows a dialog and leaves the settings
        // fields null.
        try (InputStream entrada = new URL(URL_CONFIG).openStream()) {
            props.load(entrada);
            dbUser = props.getProperty("db.user");
            // A missing db.pass becomes an empty string before decryption.
            dbPass = decrypt(props.getProperty("db.pass", ""));
            // Missing host, port or name are concatenated as the text null, so dbUrl is still
            // non-null and passes the guards; the failure then shows up when connecting.
            dbUrl = "jdbc:mysql://" + props.getProperty("db.host") + ":" + props.getProperty("db.port") + "/" + props.getProperty("db.name");
        } catch (Exception ex) { JOptionPane.showMessageDialog(this, "Erro ao baixar configurações do servidor:\n" + ex.getMessage(), "Falha de Conexão", JOptionPane.ERROR_MESSAGE); }
    }
    private String decrypt(String valor) {
        // Decodes Base64, then decrypts with AES/ECB/PKCS5Padding; on any exception it returns the
        // input unchanged, so a value that is not valid ciphertext is used as the password as is.
        try { SecretKeySpec key = new SecretKeySpec(SECRET_KEY.getBytes(), "AES"); Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding"); cipher.init(Cipher.DECRYPT_MODE, key); return new String(cipher.doFinal(Base64.getDecoder().decode(valor))); } catch (Exception ex) { return valor; }
    }
    /**
     * Returns null when the resource is missing or fails to load, so callers receive a null icon
     * instead of an exception.
     */
    private ImageIcon getIcone16(String path) { try { URL url = getClass().getResource(path); if (url == null) return null; return new ImageIcon(new ImageIcon(url).getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH)); } catch (Exception e) { return null; } }
}
